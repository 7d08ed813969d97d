/*
 * Shows the account data-sync settings page: a master switch, two item switches, a sync-now button
 * with animated busy dots and the last sync time, plus page and click events. Setup registers a
 * content observer whose changes, like onResume, go through refreshSyncState, which drops state of
 * another user and calls startAutoSync. Replies arrive in AutoSyncCallback or ManualSyncCallback,
 * which write syncState and syncRequest back through mergeSyncState and then call refreshUi.
 * requestSequence is the shared guard: new requests, retries, manual replies and view teardown
 * bump it, so older callbacks see a mismatch and stop.
 */
package com.bytedance.android.input.fragment.settings

import android.content.res.Resources
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import account.LoginState
import com.bytedance.android.doubaoime.R
import com.bytedance.android.doubaoime.activity.ErrorLogger
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.android.doubaoime.databinding.FragmentDataSyncBinding
import com.bytedance.android.input.account.sync.AccountSyncSettings
import com.bytedance.android.input.account.sync.AccountSyncUiBridge
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.fragment.reporter.ImeSettingsPageReporter
import com.bytedance.common_biz.ui.widget.ImeListItemView

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONObject

class DataSyncFragment : BaseSettingsFragment() {

    /**
     * Cleared in onDestroyView; methods that touch views return early when it is null, and
     * callbacks compare its root with the one they captured.
     */
    var binding: FragmentDataSyncBinding? = null

    /**
     * The sync the page is waiting on; while non-null the page counts as busy and refreshSyncState
     * skips restoring switch states. It is dropped when its userId no longer matches the logged-in
     * user.
     */
    var syncRequest: SyncRequest? = null
    /**
     * Latest reply after mergeSyncState; its lastSuccessTime is shown and reported only when its
     * userId matches the current user.
     */
    var syncState: AccountSyncUiBridge.SyncInfo? = null

    // Bumped on every request so that stale callbacks can be ignored
    var requestSequence: Long = 0L
    /**
     * Registered in setupViews on two provider URIs and unregistered in onDestroyView.
     */
    var contentObserver: ContentObserver? = null
    /**
     * Set once account_page_show is sent; reset on pause, hide and view teardown so the next
     * showing reports again.
     */
    var pageShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentDataSyncBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun setupContent() {
        updateTitleBar()
        titleBar?.setTitleCentered()
        setupViews()
    }

    /**
     * Switch states are restored from storage before the rows are bound so they start from saved
     * values; refreshUi at the end applies checked and enabled states.
     */
    private fun setupViews() {
        val binding = binding ?: return

        AccountSyncSettings.restoreSwitchStates()
        binding.dataSyncMainSwitch.updateSwitchState(
            AccountSyncSettings.Item.MAIN
        )
        binding.syncPersonalLexicon.updateSwitchState(
            AccountSyncSettings.Item.PERSONAL
        )
        binding.syncCommonPhrase.updateSwitchState(
            AccountSyncSettings.Item.COMMON
        )

        binding.syncNow.setOnClickListener {
            reportAccountItemClick(ImeSettingsPageReporter.AccountItem.SYNC_NOW, null, null)
            val request = SyncRequest(LoginState.getUserId()).also { syncRequest = it }
            retrySync(request, syncPolicy())
        }

        binding.dataSyncMainSwitch.run {
            // Passes a ratio of 1.75 / 1.5, about 1.167, to each switch row.
            ContentDescription.applyMaxScale(this, 1.75f / 1.5f)
        }
        binding.syncPersonalLexicon.run {
            ContentDescription.applyMaxScale(this, 1.75f / 1.5f)
        }
        binding.syncCommonPhrase.run {
            ContentDescription.applyMaxScale(this, 1.75f / 1.5f)
        }

        // The observer runs on the main looper, so refreshSyncState touches views on the UI
        // thread; registration is undone in onDestroyView.
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                refreshSyncState()
            }
        }.also { observer ->
            requireContext().contentResolver.registerContentObserver(
                Uri.parse("content://com.bytedance.android.doubaoime.provider/account/manual_sync"),
                false,
                observer
            )
            requireContext().contentResolver.registerContentObserver(
                Uri.parse("content://com.bytedance.android.doubaoime.provider/account/login_state"),
                false,
                observer
            )
        }
        refreshUi()
    }

    /**
     * Inside SettingsActivityNext the call goes to the activity's onBackPressed and returns, so
     * the SYNC_BACK report and super.handleBack below run only in other hosts.
     */
    override fun handleBack() {
        (activity as? SettingsActivityNext)?.run {
            onBackPressed()
            return
        }
        reportAccountItemClick(ImeSettingsPageReporter.AccountItem.SYNC_BACK, null, null)
        super.handleBack()
    }

    /**
     * Reports SYNC_BACK and returns false, leaving the back action itself to the caller.
     */
    override fun onBackPressed(): Boolean {
        reportAccountItemClick(ImeSettingsPageReporter.AccountItem.SYNC_BACK, null, null)
        return false
    }

    override fun onDestroyView() {
        pageShown = false
        binding?.syncDots?.cancelAnimation()
        contentObserver?.let { observer ->
            context?.contentResolver?.unregisterContentObserver(observer)
        }
        contentObserver = null
        binding = null
        syncRequest = null
        syncState = null
        // Bumping the sequence makes any AutoSyncCallback or delayed poll still in flight fail its
        // requestSequence check.
        requestSequence++
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Only hiding is handled here; showing again does not restart the dots in this method.
        if (hidden) {
            pageShown = false
            binding?.syncDots?.pauseAnimation()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        refreshSyncState()
    }

    override fun onPause() {
        pageShown = false
        binding?.syncDots?.pauseAnimation()
        super.onPause()
    }

    /**
     * Re-reads login, drops a request or state owned by another user (a request is always dropped
     * when logged out, since userId is then null), restores saved switches if nothing is in
     * progress, and redraws. The page-show event is sent here only when logged out; when logged in
     * it waits for AutoSyncCallback, because reportAccountPageShow needs a state for the current
     * user.
     */
    override fun refreshSyncState() {
        updateTitleBar()
        val userId = LoginState.getUserId().takeIf { LoginState.isLoggedIn() }
        if (syncRequest?.userId != userId) {
            syncRequest = null
        }
        if (syncState?.userId != userId) {
            syncState = null
        }
        if (syncRequest == null &&
            syncState?.isSynced() != true
        ) {
            AccountSyncSettings.restoreSwitchStates()
        }
        refreshUi()
        if (userId == null) {
            reportAccountPageShow()
        }

        // startAutoSync returns at once when logged out.
        startAutoSync()
    }

    /**
     * Binds the row and makes its switch toggle the stored value of item. The report gets the old
     * state (ON when it was on) and the new value !turnedOn; e.g. turning PERSONAL on while logged
     * in reports OFF then true, redraws, then starts a sync. Turning an item off, or toggling
     * MAIN, starts no sync.
     */
    fun ImeListItemView.updateSwitchState(item: AccountSyncSettings.Item) {
        bindListItem(this, item.keyId, null)
        switchButton.setOnClickListener {
            val turnedOn = AccountSyncSettings.isSwitchOn(item)
            AccountSyncSettings.setSwitchOn(item, !turnedOn)
            val loggedIn = LoginState.isLoggedIn()
            reportAccountItemClick(
                when (item) {
                    AccountSyncSettings.Item.MAIN -> ImeSettingsPageReporter.AccountItem.ACCOUNT_SWITCH
                    AccountSyncSettings.Item.PERSONAL -> ImeSettingsPageReporter.AccountItem.SYNC_PERSONAL_LEXICON
                    AccountSyncSettings.Item.COMMON -> ImeSettingsPageReporter.AccountItem.SYNC_COMMON_PHRASE
                },
                if (turnedOn) ImeSettingsPageReporter.SettingSwitchState.ON else ImeSettingsPageReporter.SettingSwitchState.OFF,
                !turnedOn
            )
            refreshUi()
            if (item != AccountSyncSettings.Item.MAIN && !turnedOn && loggedIn) {
                startAutoSync()
            }
        }
    }

    /**
     * Sends an automatic request (a status query) with the given policy, else the account's, tagged
     * with a fresh requestSequence value. The callback holds weak references to the fragment and root view so it can tell a destroyed or
     * recreated view apart.
     */
    fun startAutoSync(policy: AccountSyncUiBridge.Policy? = null) {
        val binding = binding ?: return
        val userId = LoginState.getUserId()
        if (!LoginState.isLoggedIn() || userId.isEmpty()) return

        // A retry is already waiting for its status reply
        val current = syncRequest
        if (current != null
            && current.needsRetry
            && current.pendingRequestId != null
        ) return

        // When the current request awaits a retry, its pendingRequestId marks this query, which
        // blocks further ones until AutoSyncCallback clears it.
        val requestId = ++requestSequence
        if (current != null && current.needsRetry) {
            current.pendingRequestId = requestId
        }
        val fragmentRef = WeakReference(this)
        val rootRef = WeakReference(binding.root)
        AccountSyncUiBridge.call(
            true,
            userId,
            policy ?: syncPolicy(),
            AutoSyncCallback(fragmentRef, rootRef, requestId, userId, current, policy)
        )
    }

    /**
     * Returns without showing when the view is gone, the page is not resumed and visible, or
     * state.isSynced() is true. The message follows state.status; e.g. status 4 falls to the else
     * branch and shows account_sync_failed.
     */
    fun showSyncPopup(state: AccountSyncUiBridge.SyncInfo) {
        if (binding == null || !isResumed || !isVisible || state.isSynced()) return
        // Status 0: nothing to show; 2 and 3: success; 5: network failure; others: failure
        val (messageRes, type) = when (state.status) {
            0 -> return
            3, 2 ->
                R.string.account_sync_success to ImeSettingsPageReporter.AccountPopupType.SYNC_SUCCESS
            5 ->
                R.string.account_sync_network_failed to
                    ImeSettingsPageReporter.AccountPopupType.SYNC_NETWORK_ERROR
            else -> R.string.account_sync_failed to ImeSettingsPageReporter.AccountPopupType.SYNC_FAIL
        }
        val activity = activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        // The second argument is 60 dp in pixels from the system display metrics, e.g. 180 at
        // density 3.0.
        SyncToast.show(
            activity,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                60f,
                Resources.getSystem().displayMetrics
            ).roundToInt(),
            activity.getString(messageRes)
        )
        // Reporting errors are caught and logged, so they do not escape after the popup is shown.
        runCatching {
            val params = JSONObject()
            params.put("popup_type", type.value)
            IAppLog.reportEvent("account_popup_show", params)
        }.exceptionOrNull()?.let { error ->
            ErrorLogger.logError(
                error,
                "report setting event failed, event=account_popup_show, error=",
                "ImeSettingsReporter"
            )
        }
    }

    /**
     * Runs only for the request the page still holds, with the same user logged in. It clears the
     * retry flags and bumps requestSequence so pending auto-sync replies are ignored, then sends a
     * manual request (the sync itself) with the given policy, answered by ManualSyncCallback.
     */
    fun retrySync(request: SyncRequest, policy: AccountSyncUiBridge.Policy) {
        val binding = binding ?: return
        if (syncRequest !== request || !LoginState.isLoggedIn() || LoginState.getUserId() != request.userId) return

        request.needsRetry = false
        request.pendingRequestId = null
        requestSequence++
        refreshUi()
        val userId = request.userId
        val fragmentRef = WeakReference(this)
        val rootRef = WeakReference(binding.root)
        AccountSyncUiBridge.call(
            false,
            userId,
            policy,
            ManualSyncCallback(fragmentRef, rootRef, request, userId)
        )
    }

    /** What the account's switches let a sync send. */
    private fun syncPolicy() =
        AccountSyncUiBridge.Policy(LoginState.personalLexiconEnabled, LoginState.commonPhraseEnabled)

    /**
     * Derives every control from login, the stored switches, syncRequest and syncState; busy means
     * a request is held or syncState.isSynced() is true. Example: logged in, MAIN on, PERSONAL
     * off, COMMON on and not busy gives syncEnabled and an enabled sync-now button; MAIN off
     * disables and unticks both item rows without changing their stored values.
     */
    fun refreshUi() {
        val binding = binding ?: return
        val loggedIn = LoginState.isLoggedIn()
        val syncing = syncRequest != null || syncState?.isSynced() == true
        val masterOn = AccountSyncSettings.isSwitchOn(AccountSyncSettings.Item.MAIN)

        binding.dataSyncMainSwitch.apply {
            switchButton.isChecked = masterOn
        }
        binding.syncPersonalLexicon.apply {
            switchButton.isChecked =
                masterOn && AccountSyncSettings.isSwitchOn(AccountSyncSettings.Item.PERSONAL)
        }
        binding.syncCommonPhrase.apply {
            switchButton.isChecked =
                masterOn && AccountSyncSettings.isSwitchOn(AccountSyncSettings.Item.COMMON)
        }

        binding.dataSyncMainSwitch.apply {
            isEnabled = loggedIn
            switchButton.isEnabled = loggedIn
            switchButton.alpha = if (loggedIn) 1f else 0.5f
        }
        listOf(binding.syncPersonalLexicon, binding.syncCommonPhrase).forEach { view ->
            view.apply {
                isEnabled = loggedIn && masterOn
                switchButton.isEnabled = loggedIn && masterOn
                alpha = if (loggedIn && masterOn) 1f else 0.5f
            }
        }

        val syncEnabled = loggedIn
                && masterOn
                && (AccountSyncSettings.isSwitchOn(AccountSyncSettings.Item.PERSONAL)
                || AccountSyncSettings.isSwitchOn(AccountSyncSettings.Item.COMMON))
        val canClickSync = syncEnabled && !syncing

        binding.syncNow.apply {
            isEnabled = canClickSync
            alpha = if (canClickSync) 1f else 0.5f
        }
        binding.syncNowText.apply {
            setText(
                if (syncing) R.string.account_sync_busy else R.string.account_sync_now
            )
            // The content description follows the label, so accessibility reads the busy or
            // sync-now text.
            binding.syncNow.contentDescription = text
        }

        // The dots run only while busy and the page is resumed and visible; busy but not shown
        // pauses them, not busy rewinds them to 0.
        binding.syncDots.apply {
            visibility = if (syncing) View.VISIBLE else View.GONE
            if (!syncing) {
                cancelAnimation()
                progress = 0f
            } else if (this@DataSyncFragment.isResumed && this@DataSyncFragment.isVisible) {
                if (!isAnimating) {
                    playAnimation()
                }
            } else {
                pauseAnimation()
            }
        }

        // A time of 0 or less, or a state of another user, hides the line; it also stays hidden
        // while sync is not enabled.
        val syncTimestamp = syncState?.takeIf { it.userId == LoginState.getUserId() }?.lastSuccessTime
            ?.takeIf { it > 0L }
        val showTime = syncEnabled && syncTimestamp != null
        binding.syncTime.apply {
            visibility = if (showTime) View.VISIBLE else View.GONE
            text = syncTimestamp?.let { value ->
                getString(
                    R.string.account_sync_last_time,
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(value))
                )
            }.orEmpty()
        }
    }

    /**
     * Sends account_item_click only while the page is resumed and visible with a view. Any
     * entry_source other than keyboard, a missing one included, is sent as setting; old_state and
     * new_state are added only for switch items, through putOptional.
     */
    fun reportAccountItemClick(
        item: ImeSettingsPageReporter.AccountItem,
        oldState: ImeSettingsPageReporter.SettingSwitchState?,
        newState: Boolean?
    ) {
        if (binding == null || !isResumed || !isVisible) return
        val loggedIn = LoginState.isLoggedIn()
        val lastSyncAt = syncState?.takeIf { it.userId == LoginState.getUserId() }?.lastSuccessTime ?: 0L
        val entrySource = arguments?.getString("entry_source").orEmpty()
        runCatching {
            val params = JSONObject()
            params.put("page_type", "data_sync")
            params.put("entry_source", if (entrySource != "keyboard") "setting" else "keyboard")
            params.put("item_name", item.value)
            params.put("login_state", if (loggedIn) 1 else 0)
            params.put("is_last_sync_available", if (loggedIn && lastSyncAt > 0L) 1 else 0)
            if (item.isSwitch) {
                ImeSettingsPageReporter.putOptional("old_state", oldState?.value, params)
                ImeSettingsPageReporter.putOptional(
                    "new_state",
                    newState?.let { if (it) "on" else "off" },
                    params
                )
            }
            IAppLog.reportEvent("account_item_click", params)
        }.exceptionOrNull()?.let { error ->
            ErrorLogger.logError(
                error,
                "report setting event failed, event=account_item_click, error=",
                "ImeSettingsReporter"
            )
        }
    }

    /**
     * Sends account_page_show at most once per showing. When logged in it waits until a state for
     * the current user exists, so is_last_sync_available reflects it; when logged out it sends at
     * once.
     */
    fun reportAccountPageShow() {
        if (pageShown || !isResumed || !isVisible || binding == null) return
        val loggedIn = LoginState.isLoggedIn()
        val pageState = syncState?.takeIf { it.userId == LoginState.getUserId() }
        val shouldReport = !loggedIn || pageState != null
        if (!shouldReport) return

        pageShown = true
        val entrySource = arguments?.getString("entry_source").orEmpty()
        val lastSyncAvailable = (pageState?.lastSuccessTime ?: 0L) > 0L
        runCatching {
            val params = JSONObject()
            params.put("page_type", "data_sync")
            params.put("entry_source", if (entrySource != "keyboard") "setting" else "keyboard")
            params.put("login_state", if (loggedIn) 1 else 0)
            params.put("is_last_sync_available", if (loggedIn && lastSyncAvailable) 1 else 0)
            IAppLog.reportEvent("account_page_show", params)
        }.exceptionOrNull()?.let { error ->
            ErrorLogger.logError(
                error,
                "report setting event failed, event=account_page_show, error=",
                "ImeSettingsReporter"
            )
        }
    }

    // A failed result without a time keeps the last successful sync time of the same user
    fun mergeSyncState(info: AccountSyncUiBridge.SyncInfo) {
        val previousTime = if (syncState?.userId == info.userId) {
            syncState?.lastSuccessTime ?: 0L
        } else {
            0L
        }
        // Example: the state for user u has time 1000 and info arrives as status 5, time 0, user
        // u; the result is status 5 with time 1000. Status 4 or 5 with time 0 from another user
        // gets 0, and other statuses pass through unchanged.
        val normalized = when {
            info.lastSuccessTime != 0L -> info
            info.status == 3 ||
                info.status == 2 -> info
            info.status == 4 || info.status == 5 ->
                AccountSyncUiBridge.SyncInfo(info.status, previousTime, info.userId, info.replyReceived)
            else -> info
        }
        syncState = normalized
    }

    /**
     * Bound to one user; needsRetry is set when a manual reply came back without replyReceived,
     * and pendingRequestId holds the auto query that checks on it.
     */
    class SyncRequest(
        val userId: String
    ) {
        var needsRetry = false
        var pendingRequestId: Long? = null
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
