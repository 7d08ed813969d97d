/* Stand-in for the ByteBench SDK's experiment values: the log-optimize switch, off by default. */
package com.evnoza.settings

object LibraContext {
    @JvmField
    var logOptimizeRes = "1"
}
