/*
 * Holds the offline voice screen state as LiveData and one-off actions as a SharedFlow, both used
 * on the main thread. updateState resolves each incoming state, stamps it with a version counter,
 * and publishes it only when it differs from the current value.
 */
package com.bytedance.android.input.fragment.settings.offlinevoice

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import offlinevoice.OfflineVoiceAction
import offlinevoice.OfflineVoiceState

@MainThread
class OfflineVoiceViewModel : ViewModel() {
    private val stateLiveData = MutableLiveData(OfflineVoiceState(timestamp = 0L))
    val stateView: LiveData<OfflineVoiceState> = stateLiveData
    /**
     * No replay, so an action emitted while no collector is subscribed is not kept; up to 8 extra
     * actions can wait for slow collectors.
     */
    private val actions = MutableSharedFlow<OfflineVoiceAction>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    val actionFlow: SharedFlow<OfflineVoiceAction> = actions.asSharedFlow()
    private var version = 0L
    /**
     * Compared with flag() of a resolved state in updateState; reset and a matching update both
     * clear it.
     */
    private var pendingId: Boolean? = null

    /** The user cancelled the download; a new start clears it. */
    var userCancelled = false

    fun send(action: OfflineVoiceAction) {
        // A start the user asked for waits for the state in which the download is under way.
        if (action is OfflineVoiceAction.StartDownload || action is OfflineVoiceAction.RetryDownload ||
            action is OfflineVoiceAction.ReplaceModel
        ) {
            pendingId = true
        }
        // tryEmit never suspends; with collectors present and all 8 buffer slots full it returns
        // false and the action is not delivered.
        actions.tryEmit(action)
    }

    /**
     * Falls back to a fresh state with timestamp 0 if the LiveData holds no value.
     */
    fun getState(): OfflineVoiceState = stateLiveData.value ?: OfflineVoiceState(timestamp = 0L)

    fun updateState(nextState: OfflineVoiceState) {
        val resolved = nextState.resolved()
        // The version goes up by one only for a started state whose flag equals pendingId and
        // differs from the current state's flag, and pendingId is then cleared.
        if (resolved.started && pendingId == resolved.flag() && getState().flag() != resolved.flag()) {
            version += 1
            pendingId = null
        }
        val stampedState = resolved.copy(version = version)
        // Skipping equal states avoids waking observers for a repeat; setValue must run on the
        // main thread.
        if (getState() != stampedState) {
            stateLiveData.setValue(stampedState)
        }
    }

    fun reset() {
        pendingId = null
        // Sends the current state back through updateState with timestamp 0, so it is resolved and
        // stamped again like any other update.
        updateState(getState().copy(timestamp = 0L))
    }
}
