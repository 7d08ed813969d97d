/*
 * Stand-in for the SAMI speech core's native model calls, which are not rebuilt: a model "loads"
 * when its file can be read, and unloading has nothing to free.
 */
package com.mammon.audiosdk;

import java.io.File;

public final class SAMICore {
    private SAMICore() {}

    public static int LoadOfflineAsrModel(String path) {
        return new File(path).canRead() ? 0 : -1;
    }

    public static void UnloadOfflineAsrModel() {}
}
