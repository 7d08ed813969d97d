/* Stand-in for the ByteBench SDK's network controller (TTNet), which is not rebuilt. */
package com.evnoza.network

object BXNetWorkController {
    @JvmStatic
    fun init() = Unit
}
