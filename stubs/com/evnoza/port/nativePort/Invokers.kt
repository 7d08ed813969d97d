/*
 * Stand-in for the ByteBench SDK's native log and app-log bridges, which are not rebuilt: the
 * Java side logs through BXLogUtils and reports through BXAppLogCenter alone.
 */
package com.evnoza.port.nativePort

object LogcatInvoker {
    @JvmStatic
    fun setLogLevel(level: Byte) = Unit
}

object ApplogUtilsInvoker {
    @JvmStatic
    fun Init() = Unit
}
