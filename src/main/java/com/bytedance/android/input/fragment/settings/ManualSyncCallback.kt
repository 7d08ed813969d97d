/*
 * Handles the reply to a manual retry started by retrySync, only while the page still holds the
 * same request, view and user. It bumps requestSequence so earlier auto-sync replies are ignored.
 * Without replyReceived the request stays, marked for retry, and startAutoSync queries its status;
 * otherwise the request is cleared, a popup is shown and a fresh query runs.
 */
package com.bytedance.android.input.fragment.settings

import android.widget.LinearLayout

import account.LoginState
import com.bytedance.android.input.account.sync.AccountSyncUiBridge

import java.lang.ref.WeakReference

class ManualSyncCallback(
    private val fragmentRef: WeakReference<DataSyncFragment>,
    private val rootRef: WeakReference<LinearLayout>,
    private val request: DataSyncFragment.SyncRequest,
    private val userId: String
) : (AccountSyncUiBridge.SyncInfo) -> Unit {

    override fun invoke(info: AccountSyncUiBridge.SyncInfo) {
        val fragment = fragmentRef.get() ?: return
        val binding = fragment.binding ?: return
        if (binding.root !== rootRef.get()) return
        if (fragment.syncRequest !== request || !LoginState.isLoggedIn() || LoginState.getUserId() != userId) return

        fragment.requestSequence++
        if (!info.replyReceived) {
            // startAutoSync then stores its new id in pendingRequestId, blocking more queries
            // until that reply arrives.
            request.needsRetry = true
            fragment.mergeSyncState(info)
            fragment.refreshUi()
            fragment.startAutoSync()
        } else {
            fragment.syncRequest = null
            fragment.mergeSyncState(info)
            fragment.showSyncPopup(info)
            fragment.refreshUi()
            fragment.startAutoSync()
        }
    }
}
