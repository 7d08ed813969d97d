/* Stand-in for the TTNet retrofit call type: a request that runs when executed. */
package com.bytedance.retrofit2

fun interface Call<T> {
    fun execute(): p0_2<T>
}
