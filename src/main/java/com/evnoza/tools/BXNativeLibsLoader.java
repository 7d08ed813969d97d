/*
 * Holds the static context and library-loader hooks used for native library loading. It also
 * provides a default loader that loads a list of libraries one after another through
 * BXSafelyLibsLoader, using the stored context.
 */
package com.evnoza.tools;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

public class BXNativeLibsLoader {
    private final static String TAG = "BXNativeLibsLoader";

    /**
     * Set by setContext and read by DefaultLibraryLoader; it stays null until setContext is
     * called.
     */
    private static Context sContext = null;

    protected static ILibraryLoader mLibraryLoader;
    protected static ILibraryLoader sDefaultLibraryLoader = new DefaultLibraryLoader();

    public interface ILibraryLoader {
        boolean onLoadNativeLibs(List<String> libs);
    }

    public static class DefaultLibraryLoader implements ILibraryLoader {

        @Override
        public boolean onLoadNativeLibs(List<String> libs) {
            boolean result = true;

            // Libraries load in list order and the loop stops at the first failure, so later
            // entries are not attempted and false is returned; an empty list returns true.
            for (String lib : libs) {
                long tmStart = System.currentTimeMillis();
                if (!BXSafelyLibsLoader.loadLibrary(lib, sContext)) {
                    Log.e(TAG, "loadLibrary " + lib + " failed");
                    result = false;
                    break;
                }
                long tmEnd = System.currentTimeMillis();
                long tmLoad = tmEnd - tmStart;
                Log.w(TAG, "Finish loadLibrary " + lib + " cost time:" + tmLoad);
            }

            return result;
        }
    }

    public static class LibraryReferenceNode {
        public String strLibName;
        /**
         * Volatile so that a flag written by one thread is seen by other threads; only the
         * constructor sets it here.
         */
        public volatile boolean isLoaded = false;

        public LibraryReferenceNode(String strLibName) {
            this.strLibName = strLibName;
            this.isLoaded = false;
        }
    }

    public static synchronized void setContext(@NonNull Context context) {
        sContext = context;
    }

    public static void setLibraryLoad(ILibraryLoader loader) {
        mLibraryLoader = loader;
    }
}
