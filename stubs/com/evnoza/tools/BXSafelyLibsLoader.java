/* Stand-in for the ByteBench SDK's guarded library load: false when the library cannot be loaded. */
package com.evnoza.tools;

import android.content.Context;

public class BXSafelyLibsLoader {
    public static boolean loadLibrary(String name, Context context) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            return false;
        }
    }
}
