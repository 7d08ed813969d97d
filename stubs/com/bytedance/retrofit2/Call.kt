/* Stand-in for the TTNet retrofit call type: a request that runs when executed and can be cancelled. */
package com.bytedance.retrofit2

interface Call<T> {
    fun execute(): p0_2<T>

    fun cancel() = Unit
}
