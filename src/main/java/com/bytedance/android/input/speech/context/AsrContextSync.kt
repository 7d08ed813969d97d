package com.bytedance.android.input.speech.context

import asrcontext.AsrContextClient
import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.common.asr.api.IAsrGlobalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.ImeLog

/**
 * Brings the ASR context up to date: initialises it, then fetches the cloud's user words and
 * modify pairs and has AsrContextResponseHandler apply each reply. Nothing runs while the
 * ASR context server's base URL is not set.
 */
object AsrContextSync {
    private const val TAG = "AsrContext"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val handler = AsrContextResponseHandler(
        scope = scope,
        globalContext = IAsrGlobalContext,
        enabledProvider = { ImeKv.get(KvRepoStrategy.DEFAULT, "asr_context_write_enabled", true) },
        logInfoCallback = { ImeLog.info(TAG, it) },
        logDebugCallback = { ImeLog.debug(TAG, it()) },
    )

    fun refresh(): Job? {
        if (AsrContextClient.baseUrl().isEmpty()) return null
        return scope.launch {
            ImeLog.info(TAG, "event = context_init, ret = ${IAsrGlobalContext.initialize()}")
            for ((source, kind) in listOf(
                AsrContextResponseHandler.Source.USER_WORDS to "user_words",
                AsrContextResponseHandler.Source.MODIFY_PAIR to "modify_pair",
            )) {
                val reply = AsrContextClient.fetchReply(kind)
                handler.handle(source, reply.httpStatus, reply.apiStatus, reply.body)
            }
        }
    }
}
