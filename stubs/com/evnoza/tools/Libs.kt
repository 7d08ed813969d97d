/*
 * Stand-in for the ByteBench SDK's native library loader and storage, which are not rebuilt: the
 * library is looked for and, absent, the Java paths are used.
 */
package com.evnoza.tools

object BXByteBenchLibsLoader {
    @Volatile
    private var loaded = false

    @JvmStatic
    fun loadLibs() {
        loaded = BXNativeLibsLoader.DefaultLibraryLoader().onLoadNativeLibs(listOf("bytebench"))
    }

    @JvmStatic
    fun isLibsLoaded(): Boolean = loaded
}

class IByteBenchStorage
