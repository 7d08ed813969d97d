/*
 * Handles the reply to a sync query started by startAutoSync. It drops the reply unless the same
 * fragment, root view, request sequence and user are still current, then either hands a pending
 * retry back to retrySync or merges the state, redraws, reports and shows any popup. While the
 * reply has isSynced() true, it posts another query after 5 seconds.
 */
package com.bytedance.android.input.fragment.settings

import android.widget.LinearLayout

import account.LoginState
import com.bytedance.android.input.account.sync.AccountSyncUiBridge

import java.lang.ref.WeakReference

class AutoSyncCallback(
    private val fragmentRef: WeakReference<DataSyncFragment>,
    private val rootRef: WeakReference<LinearLayout>,
    private val requestId: Long,
    private val userId: String,
    private val request: DataSyncFragment.SyncRequest?,
    private val policy: AccountSyncUiBridge.Policy?
) : (AccountSyncUiBridge.SyncInfo) -> Unit {

    override fun invoke(info: AccountSyncUiBridge.SyncInfo) {
        val fragment = fragmentRef.get() ?: return
        if (fragment.binding?.root !== rootRef.get()) return
        if (fragment.requestSequence != requestId || !LoginState.isLoggedIn() || LoginState.getUserId() != userId) return

        // Read before merging, so it reflects the state before this reply.
        val wasSynced = fragment.syncState?.isSynced() == true && fragment.syncRequest == null
        val retryPrevious = request != null && fragment.syncRequest === request && request.needsRetry
        if (retryPrevious) {
            request.pendingRequestId = null
            // A received reply that is not isSynced() for a pending retry with a policy starts a
            // manual retry instead of finishing the request.
            if (info.replyReceived && !info.isSynced() && policy != null) {
                fragment.mergeSyncState(info)
                fragment.retrySync(request, policy)
                return
            }
            fragment.syncRequest = null
        }

        fragment.mergeSyncState(info)
        fragment.refreshUi()
        fragment.reportAccountPageShow()
        if (retryPrevious && !info.isSynced()) {
            // The retried sync is reported as failed
            fragment.showSyncPopup(AccountSyncUiBridge.SyncInfo(4, 0L, userId, false))
        } else if (wasSynced && !info.isSynced()) {
            fragment.showSyncPopup(info)
        }
        if (info.isSynced()) {
            val binding = fragment.binding ?: return
            val fragmentRef = WeakReference(fragment)
            val rootRef = WeakReference(binding.root)
            // Query the state again while the sync is still running
            binding.root.postDelayed({
                val latest = fragmentRef.get() ?: return@postDelayed
                if (latest.binding?.root !== rootRef.get()) return@postDelayed
                // Any newer request or retry changes requestSequence, which cancels this poll.
                if (latest.requestSequence != requestId || !LoginState.isLoggedIn() || LoginState.getUserId() != userId) return@postDelayed
                latest.startAutoSync()
            }, 5000L)
        }
    }
}
