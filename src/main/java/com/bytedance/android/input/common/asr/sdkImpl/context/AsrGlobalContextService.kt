/*
 * Registered implementation of IAsrGlobalContext that runs each call on a coroutine dispatcher
 * wrapping the ExecutorHolder executor. Every call goes through one AsrContextClient held in the
 * companion. The dispatcher and the client are both created lazily on the first call.
 */
package com.bytedance.android.input.common.asr.sdkImpl.context

import asrcontext.AsrContextClient
import com.bytedance.android.input.common.asr.api.IAsrGlobalContext
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl
import executor.ExecutorHolder
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

@ServiceImpl
class AsrGlobalContextService: IAsrGlobalContext {
    companion object {

        /**
         * withContext suspends the caller until the client call finishes on this executor, then
         * resumes it with the Int result.
         */
        private val dispatcherLazy: Lazy<ExecutorCoroutineDispatcher> = lazy {
            ExecutorHolder.getExecutor().asCoroutineDispatcher()
        }

        /**
         * Every progress and clean callback is an empty lambda, so the returned Int is the only
         * outcome a caller sees. The client lives in the companion, so all instances share it.
         */
        private val clientLazy = lazy {
            AsrContextClient(
                onInitProgress = {},
                onAddUserWordProgress = {},
                onCleanUserWord = {},
                onAddModifyPairProgress = {},
                onCleanModifyPair = {},
                onAddBoostWordProgress = {},
                onCleanBoostWord = {}
            )
        }

    }

    override suspend fun initialize(): Int {
        return withContext(dispatcherLazy.value) {
            clientLazy.value.initialize()
        }
    }

    override suspend fun addUserWords(hotWords: String): Int {
        return withContext(dispatcherLazy.value) {
            clientLazy.value.addUserWords(hotWords)
        }
    }

    override suspend fun addModifyPair(jsonConf: String): Int {
        return withContext(dispatcherLazy.value) {
            clientLazy.value.addModifyPair(jsonConf)
        }
    }
}
