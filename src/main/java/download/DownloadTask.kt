/*
 * Drives the offline voice page: while started it reads the enabled model and both models' sizes
 * into the view model, follows their downloads through IResourceDownloadService, and carries out
 * the page's actions. A finished download is checked (the enhanced model against the CPU score),
 * recorded as the enabled model and announced; a failure becomes FAILED, or WAITING_NETWORK when
 * the network can be retried. Cancelling the task stops following; downloads go on.
 */
package download

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.download.resource.api.DownloadError
import com.bytedance.android.input.download.resource.api.IResourceDownloadService
import com.bytedance.android.input.download.resource.api.ResourceDownloadState
import com.bytedance.android.input.download.resource.api.ResourceRequest
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceDownloadMode
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceModel
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoicePhase
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceViewModel
import com.bytedance.android.input.speech.offline_model.OfflineModelPerformance
import com.bytedance.android.input.speech.offline_model.OfflineModelReporter
import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModelFailure
import com.bytedance.android.input.speech.offline_model.impl.EnabledModelReceiver
import com.bytedance.android.input.speech.offline_model.storage.EnabledModelRecord
import executor.ExecutorHolder
import ia.EnabledModelCallbacks
import ka.EnabledModelRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import offlinevoice.OfflineVoiceAction
import offlinevoice.OfflineVoiceState
import resourceclient.ResourceDeleteCallback
import resourceclient.ResourceDownloadCallback
import resourceclient.ResourceDownloadListener
import resourcemodel.ResourceCallback
import resourcemodel.ResourceDownloadSnapshot
import resourcemodel.ResourceDownloadTask
import resourcemodel.ResourceInfo

class DownloadTask(private val viewModel: OfflineVoiceViewModel, private val pageSource: String) : EnabledModelCallbacks {
    private val service: IResourceDownloadService = IResourceDownloadService.DEFAULT
    private var job: Job? = null
    private var receiver: EnabledModelReceiver? = null
    private val running = HashMap<OfflineVoiceModel, ResourceDownloadTask>()
    private val listeners = OfflineVoiceModel.entries.associateWith { model ->
        ResourceDownloadListener { onSnapshot(model, it) }
    }

    private val state: OfflineVoiceState
        get() = viewModel.getState()

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        val app = IAppGlobals.application
        receiver = EnabledModelReceiver(this).also {
            val filter = IntentFilter(ENABLED_CHANGED).apply { addAction(IAppGlobals.MODEL_RELEASED) }
            ContextCompat.registerReceiver(app, it, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        loadEnabled()
        OfflineVoiceModel.entries.forEach { fetchSize(it) }
        listeners.forEach { (model, listener) -> service.addListener(request(model), listener) }
        job = scope.launch { viewModel.actionFlow.collect(::handle) }
    }

    fun cancel() {
        job?.cancel()
        job = null
        listeners.forEach { (model, listener) -> service.removeListener(request(model), listener) }
        receiver?.let { runCatching { IAppGlobals.application.unregisterReceiver(it) } }
        receiver = null
    }

    override fun onEnabledChanged() = loadEnabled()

    override fun onOperationReleased() = loadEnabled()

    private fun loadEnabled() {
        val record = EnabledModelRegistry.enabledRecord()
        val enabled = record?.model?.let { OfflineVoiceModel.valueOf(it.name) }
        val current = state
        viewModel.updateState(
            if (enabled != null) {
                current.copy(active = true, pending = enabled, showWarning = record.performanceWarning,
                    phase = if (current.isBusy()) current.phase else OfflineVoicePhase.ENABLED)
            } else if (current.phase == OfflineVoicePhase.ENABLED) {
                current.copy(active = true, pending = null, showWarning = false, phase = OfflineVoicePhase.IDLE)
            } else {
                current.copy(active = true, pending = null)
            },
        )
    }

    private fun fetchSize(model: OfflineVoiceModel) {
        service.fetchResourceInfo(request(model), object : ResourceCallback<ResourceInfo> {
            override fun onSuccess(value: ResourceInfo) {
                viewModel.updateState(
                    if (model == OfflineVoiceModel.BASIC) state.copy(basicSize = value.size) else state.copy(enhancedSize = value.size),
                )
            }

            override fun onFailure(error: DownloadError) = Unit
        })
    }

    private fun handle(action: OfflineVoiceAction) {
        when (action) {
            is OfflineVoiceAction.StartDownload -> {
                OfflineModelReporter.reportDownloadClick(offline(action.model), action.mode.name.lowercase(), pageSource)
                if (action.mode == OfflineVoiceDownloadMode.WIFI && !onWifi()) {
                    viewModel.updateState(state.copy(phase = OfflineVoicePhase.WAITING_WIFI, mode = action.mode))
                    awaitWifi(action.model)
                } else {
                    download(action.model, action.mode)
                }
            }
            is OfflineVoiceAction.RetryDownload -> download(action.model, OfflineVoiceDownloadMode.NOW)
            is OfflineVoiceAction.ReplaceModel -> {
                viewModel.updateState(state.copy(selected = action.model))
                download(action.model, OfflineVoiceDownloadMode.NOW)
            }
            is OfflineVoiceAction.CancelDownload -> {
                val task = running[action.model]
                if (task == null || !task.cancel()) settle()
            }
            is OfflineVoiceAction.SelectFailed -> fetchSize(action.model)
            is OfflineVoiceAction.DeleteModel -> delete(action.model)
        }
    }

    private fun download(model: OfflineVoiceModel, mode: OfflineVoiceDownloadMode) {
        viewModel.userCancelled = false
        viewModel.updateState(
            state.copy(selected = model, mode = mode, phase = OfflineVoicePhase.DOWNLOADING, downloaded = 0L,
                total = state.sizeOf(model) ?: 0L, failure = null),
        )
        OfflineModelReporter.reportDownloadResult(OfflineModelReporter.DownloadStage.START, offline(model), pageSource, null, null)
        service.download(request(model), object : ResourceDownloadCallback {
            override fun onSuccess(value: ResourceDownloadTask) {
                // A cancel that came before the task was known stops it now.
                if (viewModel.userCancelled) value.cancel() else running[model] = value
            }

            override fun onFailure(error: DownloadError) = fail(model, error)
        })
    }

    private fun onSnapshot(model: OfflineVoiceModel, snapshot: ResourceDownloadSnapshot) {
        if (model != state.selected || job == null || viewModel.userCancelled && model !in running) return
        when (snapshot.state) {
            ResourceDownloadState.QUEUED, ResourceDownloadState.DOWNLOADING, ResourceDownloadState.PAUSED ->
                viewModel.updateState(state.copy(phase = OfflineVoicePhase.DOWNLOADING, downloaded = snapshot.downloadedBytes, total = snapshot.totalBytes))
            ResourceDownloadState.VERIFYING ->
                viewModel.updateState(state.copy(phase = OfflineVoicePhase.VERIFYING, downloaded = snapshot.downloadedBytes, total = snapshot.totalBytes))
            ResourceDownloadState.SUCCEEDED -> if (state.isBusy()) enable(model, snapshot)
            ResourceDownloadState.FAILED -> if (state.isBusy()) fail(model, snapshot.failure)
            ResourceDownloadState.CANCELED -> {
                running.remove(model)
                if (state.isBusy()) settle()
            }
        }
    }

    /** Back to what was before the download: the enabled model, or nothing. */
    private fun settle() {
        viewModel.updateState(
            state.copy(phase = if (state.pending != null) OfflineVoicePhase.ENABLED else OfflineVoicePhase.IDLE, downloaded = 0L, total = 0L),
        )
    }

    private fun enable(model: OfflineVoiceModel, snapshot: ResourceDownloadSnapshot) {
        running.remove(model)
        viewModel.updateState(state.copy(phase = OfflineVoicePhase.CHECKING_PERFORMANCE, downloaded = snapshot.totalBytes, total = snapshot.totalBytes))
        val check = if (model == OfflineVoiceModel.ENHANCED) OfflineModelPerformance.checkPerformance() else OfflineModelPerformance.CheckResult.PASS
        if (check == OfflineModelPerformance.CheckResult.UNAVAILABLE) {
            viewModel.updateState(state.copy(phase = OfflineVoicePhase.FAILED, failure = OfflineModelFailure.PERFORMANCE))
            OfflineModelReporter.reportDownloadResult(OfflineModelReporter.DownloadStage.FAIL, offline(model), pageSource, OfflineModelFailure.PERFORMANCE, null)
            return
        }
        val warning = check == OfflineModelPerformance.CheckResult.NOT_PASS
        EnabledModelRegistry.save(
            EnabledModelRecord(offline(model), snapshot.filePath, warning, System.currentTimeMillis(), snapshot.resource.md5, snapshot.resource.version),
        )
        // A replaced model's files go.
        state.pending?.takeIf { it != model }?.let { previous ->
            service.delete(request(previous), object : ResourceDeleteCallback {
                override fun onSuccess(value: Unit) = Unit

                override fun onFailure(error: DownloadError) = Unit
            })
        }
        viewModel.updateState(state.copy(phase = OfflineVoicePhase.ENABLED, pending = model, showWarning = warning))
        OfflineModelReporter.reportDownloadResult(OfflineModelReporter.DownloadStage.COMPLETE, offline(model), pageSource, null, null)
        announce()
    }

    private fun fail(model: OfflineVoiceModel, error: DownloadError?) {
        running.remove(model)
        val failure = when {
            error?.code == DownloadError.Code.INSUFFICIENT_STORAGE -> OfflineModelFailure.STORAGE
            error?.canRetry == true -> OfflineModelFailure.NETWORK
            else -> OfflineModelFailure.OTHER
        }
        val phase = if (failure == OfflineModelFailure.NETWORK) OfflineVoicePhase.WAITING_NETWORK else OfflineVoicePhase.FAILED
        viewModel.updateState(state.copy(phase = phase, failure = failure))
        OfflineModelReporter.reportDownloadResult(OfflineModelReporter.DownloadStage.FAIL, offline(model), pageSource, failure, error)
    }

    private fun delete(model: OfflineModel) {
        service.delete(ResourceRequest(model.resourceName), object : ResourceDeleteCallback {
            override fun onSuccess(value: Unit) {
                EnabledModelRegistry.clear()
                viewModel.updateState(state.copy(phase = OfflineVoicePhase.IDLE, pending = null, showWarning = false, downloaded = 0L, total = 0L))
                announce()
            }

            override fun onFailure(error: DownloadError) {
                viewModel.updateState(state.copy(phase = OfflineVoicePhase.FAILED, failure = OfflineModelFailure.CLEANUP))
            }
        })
    }

    /** Tells the offline model handle and any other page that the enabled model changed. */
    private fun announce() {
        val app = IAppGlobals.application
        app.sendBroadcast(Intent(ENABLED_CHANGED).setPackage(app.packageName))
    }

    private val connectivity: ConnectivityManager
        get() = IAppGlobals.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun onWifi(): Boolean =
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** Starts the download waiting for Wi-Fi once a Wi-Fi network is there, unless the wait ended. */
    private fun awaitWifi(model: OfflineVoiceModel) {
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivity.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivity.unregisterNetworkCallback(this)
                ExecutorHolder.executeDelayed(0L) {
                    if (state.phase == OfflineVoicePhase.WAITING_WIFI && state.selected == model) {
                        download(model, OfflineVoiceDownloadMode.WIFI)
                    }
                }
            }
        })
    }

    private companion object {
        const val ENABLED_CHANGED = "com.bytedance.android.doubaoime.OFFLINE_MODEL_ENABLED_CHANGED"

        fun offline(model: OfflineVoiceModel): OfflineModel = OfflineModel.valueOf(model.name)

        fun request(model: OfflineVoiceModel) = ResourceRequest(offline(model).resourceName)
    }
}
