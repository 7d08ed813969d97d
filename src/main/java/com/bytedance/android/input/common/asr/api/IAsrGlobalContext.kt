/*
 * Declares suspend operations that initialize a speech-recognition context and add user words or
 * modify pairs, each returning an Int status. The companion implements the same interface, so
 * callers can use `IAsrGlobalContext.initialize()` directly and have each call forwarded to the
 * implementation that SafeServiceManager returns.
 */
package com.bytedance.android.input.common.asr.api

import services.SafeServiceManager

interface IAsrGlobalContext {
    suspend fun initialize(): Int
    suspend fun addUserWords(hotWords: String): Int
    suspend fun addModifyPair(jsonConf: String): Int

    // Delegates to the registered implementation; -1 when none is registered.
    companion object : IAsrGlobalContext {
        /**
         * Kotlin's lazy runs the lookup once on first access and caches the result, including
         * null, so the lookup is never retried.
         */
        private val globalContextLazy = lazy { SafeServiceManager.get(IAsrGlobalContext::class.java) }

        override suspend fun initialize(): Int {
            return globalContextLazy.value?.initialize() ?: -1
        }

        override suspend fun addUserWords(hotWords: String): Int {
            return globalContextLazy.value?.addUserWords(hotWords) ?: -1
        }

        override suspend fun addModifyPair(jsonConf: String): Int {
            return globalContextLazy.value?.addModifyPair(jsonConf) ?: -1
        }
    }
}
