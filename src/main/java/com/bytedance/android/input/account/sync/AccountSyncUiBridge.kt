/*
 * Sends one sync request over IPC and reports exactly one SyncInfo back on the main looper,
 * whichever comes first: a valid reply, an invalid reply, a thrown error or a timeout. A
 * main-looper handler hosts both the timeout runnable and the ResultReceiver, and an AtomicBoolean
 * guards the single exit so any later outcome is dropped. Anything unusable becomes a fallback
 * with status 4 and replyReceived false. Policy and SyncInfo are value holders with field-by-field
 * equality.
 */
package com.bytedance.android.input.account.sync

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.common.utility.NetworkUtils

import ipc.IpcExecutor

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 账号同步 UI 层的 IPC 桥。
 *
 * 统一契约：一次发请求，拿一份首条结果。
 */
object AccountSyncUiBridge {

    /** 同步写入策略。 */
    class Policy(val userSync: Boolean, val phraseSync: Boolean) {
        override fun equals(other: Any?): Boolean =
            other is Policy &&
                userSync == other.userSync &&
                phraseSync == other.phraseSync

        override fun hashCode(): Int {
            var result = if (userSync) 1 else 0
            result = 31 * result + (if (phraseSync) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Policy(userSync=$userSync, phraseSync=$phraseSync)"
        }
    }

    class SyncInfo(
        val status: Int,
        val lastSuccessTime: Long,
        val userId: String,
        val replyReceived: Boolean,
    ) {
        /**
         * Takes userId first and always marks the info as a received reply.
         */
        constructor(userId: String, status: Int, lastSuccessTime: Long) : this(
            status = status,
            lastSuccessTime = lastSuccessTime,
            userId = userId,
            replyReceived = true,
        )

        /**
         * Only status 1 counts as synced, and the fallback's status 4 never does.
         */
        fun isSynced(): Boolean = status == 1

        override fun equals(other: Any?): Boolean =
            other is SyncInfo &&
                userId == other.userId &&
                status == other.status &&
                lastSuccessTime == other.lastSuccessTime &&
                replyReceived == other.replyReceived

        override fun hashCode(): Int {
            var result = userId.hashCode()
            result = 31 * result + status.hashCode()
            result = 31 * result + lastSuccessTime.hashCode()
            result = 31 * result + (if (replyReceived) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "SyncInfo(userId=$userId, status=$status, lastSuccessTime=$lastSuccessTime, replyReceived=$replyReceived)"
        }
    }

    /** 当前是否离线；检测出错时视为在线。 */
    fun isOffline(): Boolean = runCatching { !NetworkUtils.isNetworkAvailable(IAppGlobals.context) }.getOrDefault(false)

    /**
     * 按 [policy] 为 [userId] 发起 sync IPC，拿到首条结果后回调 [onResult]；
     * 超时（isAutoSync 为 60s，否则 10s）仍无回复时回调兜底结果。
     */
    fun call(
        isAutoSync: Boolean,
        userId: String,
        policy: Policy,
        onResult: (SyncInfo) -> Unit,
    ) {
        // 日志消息，仅构造
        val startLog = { "stage=ipc_start request=$isAutoSync" }
        val mainHandler = Handler(Looper.getMainLooper())
        // Flips once, on the first emit, and blocks every later outcome.
        val completed = AtomicBoolean(false)
        val fallback = SyncInfo(
            status = 4,
            lastSuccessTime = 0L,
            userId = userId,
            replyReceived = false,
        )
        // Declared before emit so emit can cancel it; it is assigned just below, before anything
        // can run it.
        lateinit var timeout: Runnable
        // 超时与回复共用同一出口，只回调一次
        val emit: (SyncInfo) -> Unit = { info ->
            if (completed.compareAndSet(false, true)) {
                // Cancels the pending timeout once a reply wins, so it cannot fire later.
                mainHandler.removeCallbacks(timeout)
                onResult(info)
            }
        }
        timeout = Runnable {
            val timeoutLog = { "stage=ipc_timeout request=$isAutoSync" }
            emit(fallback)
        }
        // Example: a manual request with no reply gets the fallback after 10 000 ms; an automatic
        // one waits 60 000 ms.
        mainHandler.postDelayed(timeout, if (isAutoSync) 60_000L else 10_000L)

        // The handler makes onReceiveResult run on the main looper, the same thread as the
        // timeout.
        val receiver = object : ResultReceiver(mainHandler) {
            // 回复的账号、状态、时间无效或状态未知时回兜底结果
            override fun onReceiveResult(resultCode: Int, bundle: Bundle?) {
                val replyUserId = bundle?.getString("sync_user")
                // A missing bundle or key yields -1, which then fails the range or time check and
                // produces the fallback.
                val status = bundle?.getInt("sync_status", -1) ?: -1
                val lastSuccessTime = bundle?.getLong("sync_time", -1L) ?: -1L
                val resultLog = {
                    "stage=ipc_result request=$isAutoSync ownerMatch=${replyUserId == userId} status=$status"
                }
                val isKnownStatus = status in 0..5
                // A manual pre-check reply counts only if it sets sync_state_known to true, while
                // automatic replies skip this check.
                val isFreshReply = isAutoSync || bundle?.getBoolean("sync_state_known") == true
                // Example: the reply user equals userId, status is 2 and time is 0, so the reply
                // is accepted; status 6 or time -1 gives the fallback.
                val info = if (
                    replyUserId == userId &&
                    isKnownStatus &&
                    lastSuccessTime >= 0L &&
                    isFreshReply
                ) {
                    SyncInfo(
                        status = status,
                        lastSuccessTime = lastSuccessTime,
                        userId = userId,
                        replyReceived = true,
                    )
                } else {
                    fallback
                }
                emit(info)
            }
        }
        // Automatic calls ask for a badge snapshot and manual calls ask for a pre-check, both with
        // the policy's two flags.
        runCatching {
            IpcExecutor.execute {
                if (isAutoSync) {
                    NetworkLexiconSyncUtil.requestSyncBadgeSnapshot(
                        receiver,
                        userId,
                        policy.userSync,
                        policy.phraseSync,
                    )
                } else {
                    NetworkLexiconSyncUtil.requestSyncPreCheck(
                        receiver,
                        userId,
                        policy.userSync,
                        policy.phraseSync,
                    )
                }
            }
        }.onFailure {
            // If execute throws, the fallback is posted to the main handler so the callback still
            // runs there and the timeout is cancelled.
            mainHandler.post { emit(fallback) }
        }
    }
}
