/*
 * Loads the flock-lib native library and exposes its native getStatus method.
 */
package com.bytedance.refcache;

public class FileLocker {
    public static native int getStatus(String str);

    static {
        System.loadLibrary("flock-lib");
    }
}
