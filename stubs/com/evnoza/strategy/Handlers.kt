/*
 * Stand-in for the ByteBench SDK's rule-engine and VM handlers (Pitaya, VMSDK) and its feature
 * center, which are not rebuilt: the strategy scores without them.
 */
package com.evnoza.strategy

object BXPitayaHandler {
    @JvmStatic
    fun InitPitayaHandler() = Unit
}

object BXVmsdkHandler {
    @JvmStatic
    fun InitVmsdkHandler() = Unit
}

object ByteBenchFeatureCenter {
    @JvmStatic
    fun init() = Unit
}
