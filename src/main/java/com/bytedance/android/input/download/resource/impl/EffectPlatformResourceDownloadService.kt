/*
 * Provides IResourceDownloadService on top of an EpResourceClient that is created lazily, once, on
 * the worker executor. Each public operation checks the request and runs its client calls on the
 * worker. Results are wrapped in a single-use OperationCallback, which reports them on
 * callbackExecutor. Per-request state lives in ResourceEntry objects in resourceEntries, all
 * guarded by stateLock: listeners, the current DownloadTask, the last published snapshot and a
 * version counter. Task-listener events flow through onSdkUpdate and publishSnapshot, which drop
 * stale updates, bump the version and queue one deliverToListener per listener. deliverToListener
 * checks the binding and version again before calling onSnapshot. While a delete runs, the entry
 * is marked deleting, so downloads and other deletes fail with CONFLICT until it ends.
 */
package com.bytedance.android.input.download.resource.impl

import android.system.ErrnoException
import android.system.OsConstants
import com.bytedance.android.input.download.resource.api.DownloadError
import com.bytedance.android.input.download.resource.api.IResourceDownloadService
import com.bytedance.android.input.download.resource.api.ResourceDownloadState
import com.bytedance.android.input.download.resource.api.ResourceRequest
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl
import com.ss.ugc.effectplatform.algorithm.download.ResourceDownloadInfo
import com.ss.ugc.effectplatform.algorithm.download.ResourceDownloadState as SdkDownloadState
import com.ss.ugc.effectplatform.algorithm.download.ResourceRequest as SdkResourceRequest
import executors.ExecutorHolder
import ht0.i_2
import ht0.q
import ht0.r_2
import ht0.s_2
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import resourceclient.ResourceDeleteCallback
import resourceclient.ResourceDownloadCallback
import resourceclient.ResourceDownloadListener
import resourceimpl.CallbackExecutor
import resourceimpl.EpResourceClient
import resourceimpl.EpResourceClientFactory
import resourceimpl.ResourceFileInUseException
import resourceimpl.ResourceLogger
import resourceimpl.SdkErrorParser
import resourcemodel.ResourceCallback
import resourcemodel.ResourceCheckpoint
import resourcemodel.ResourceDownloadSnapshot
import resourcemodel.ResourceDownloadTask
import resourcemodel.ResourceInfo
import resourcequery.LocalResourceCallback

/**
 * Every dependency has a default, so the annotated service can be built with no arguments, while
 * callers can pass their own client factory, executors and loggers. statusLogger gets short event
 * lines without resource names. eventLogger gets the detailed lines with names, task ids, byte
 * counts and exception details.
 */
@ServiceImpl
class EffectPlatformResourceDownloadService(
    private val clientFactory: () -> EpResourceClient = EpResourceClientFactory::createClient,
    private val worker: Executor = ExecutorHolder.get(),
    private val callbackExecutor: Executor = CallbackExecutor(),
    private val eventLogger: (String) -> Unit = ResourceLogger::d,
    private val statusLogger: (String) -> Unit = ResourceLogger::i,
) : IResourceDownloadService {
    /**
     * Guards resourceEntries and every mutable field of ResourceEntry and ListenerEntry.
     * publishSnapshot must run under it, and deliverToListener, onSdkUpdate and runControl take it
     * themselves.
     */
    private val stateLock = Any()

    /**
     * Keyed by request equality. An entry is created by addListener, delete or submitDownload, and
     * only removeListener removes one, when it has no task, has never started a download and is
     * not being deleted.
     */
    private val resourceEntries = mutableMapOf<ResourceRequest, ResourceEntry>()
    private val clientLock = Any()
    @Volatile private var sdk: EpResourceClient? = null

    override fun addListener(request: ResourceRequest, listener: ResourceDownloadListener) {
        // A blank name is dropped with only a log line, because a listener has no failure callback
        // to report through.
        if (request.name.isBlank()) {
            statusLogger("event = listener_request_rejected")
            return
        }

        synchronized(stateLock) {
            val entry = resourceEntries.getOrPut(request, { ResourceEntry(request) })
            // Listeners are matched by identity, so binding the same instance twice for a request
            // is a no-op.
            if (entry.listeners.containsKey(listener)) return
            val listenerEntry = ListenerEntry(listener)
            entry.listeners[listener] = listenerEntry
            // The replay is queued rather than run inline, so the listener is never called while
            // stateLock is held. It reads lastState and version when it runs, so it sends whatever
            // is latest at that moment. If nothing has been published yet, it sends nothing.
            callbackExecutor.execute {
                // A newly bound listener receives the latest known state
                val current = synchronized(stateLock) { entry.lastState?.let { it to entry.version } }
                if (current != null) {
                    // If a publish has already delivered this version, the replay carries the same
                    // version and deliverToListener drops it.
                    deliverToListener(entry, listenerEntry, current.first, current.second)
                }
            }
            eventLogger("event = listener_bind, resource = ${request.name}, count = ${entry.listeners.size}")
        }
    }

    override fun queryLocalResource(request: ResourceRequest, callback: LocalResourceCallback) {
        val operation = OperationCallback(callback)
        validateRequest(request, operation) ?: return
        runOnWorker(operation, DownloadError.Code.LOCAL_QUERY_FAILED) { client ->
            operation.succeed(
                client.queryLocalResource(SdkResourceRequest(request.name, request.businessId)).getOrThrow(),
            )
        }
    }

    override fun download(request: ResourceRequest, callback: ResourceDownloadCallback) {
        val operation = OperationCallback(callback)
        // validateRequest returns null only after it has already failed the operation, so the
        // elvis just stops here.
        validateRequest(request, operation) ?: return
        statusLogger("event = download_requested")
        // There are two stages: fetchMetadata asks the client for info, and submitDownload runs
        // inside the client's result callback, on whatever thread delivers that result.
        runOnWorker(operation, DownloadError.Code.DOWNLOAD_FAILED) { client ->
            fetchMetadata(client, request, operation) { resource -> submitDownload(client, resource, operation) }
        }
    }

    override fun loadCheckpoint(request: ResourceRequest, callback: ResourceCallback<ResourceCheckpoint?>) {
        val operation = OperationCallback(callback)
        validateRequest(request, operation) ?: return
        runOnWorker(operation, DownloadError.Code.LOCAL_QUERY_FAILED) { client ->
            val result = client.readCheckpoint(SdkResourceRequest(request.name, request.businessId))
            // An empty result is a success: record is null and the caller receives a null
            // checkpoint.
            val failure = result.exceptionOrNull()
            if (failure == null) {
                val record = result.getOrNull()
                // A stored record whose info names a different name or businessId, has no version,
                // has a size of zero or less, or has no usable url fails the call instead of being
                // returned.
                if (record != null && !isValidResourceInfo(request, record.info)) {
                    operation.fail(
                        DownloadError(
                            code = DownloadError.Code.LOCAL_QUERY_FAILED,
                            message = "Invalid resource checkpoint",
                        ),
                    )
                    // This leaves only the worker lambda. The operation has already failed, so
                    // nothing else is reported.
                    return@runOnWorker
                }
                statusLogger("event = checkpoint_loaded, found = ${record != null}")
                operation.succeed(
                    record?.let {
                        ResourceCheckpoint(ResourceSnapshot(request, it.info), it.downloadedBytes, it.updatedAt)
                    },
                )
            } else {
                operation.fail(toDownloadError(failure, DownloadError.Code.LOCAL_QUERY_FAILED))
            }
        }
    }

    override fun delete(request: ResourceRequest, callback: ResourceDeleteCallback) {
        val operation = OperationCallback(callback)
        validateRequest(request, operation) ?: return

        // The busy check and setting deleting happen in one locked block. Two deletes, or a delete
        // and submitDownload, which checks deleting under the same lock, cannot both go ahead.
        val entry = synchronized(stateLock) {
            resourceEntries.getOrPut(request, { ResourceEntry(request) }).also {
                val currentTask = it.downloadTask
                // Busy means another delete is running, or the current task's snapshot is in a
                // non-terminal state.
                if (!it.deleting && (currentTask == null || currentTask.snapshot().state.isTerminal())) {
                    it.deleting = true
                } else {
                    operation.fail(
                        DownloadError(
                            code = DownloadError.Code.CONFLICT,
                            message = "Resource is busy",
                        ),
                    )
                    // This returns from delete itself, because synchronized and also are inline.
                    // The entry stays in the map with deleting unchanged.
                    return
                }
            }
        }

        // Clears the deleting flag before the caller is notified
        val deleteOperation = OperationCallback(object : ResourceCallback<Unit> {
            override fun onSuccess(value: Unit) {
                synchronized(stateLock) { entry.deleting = false }
                operation.succeed(value)
            }

            override fun onFailure(error: DownloadError) {
                synchronized(stateLock) { entry.deleting = false }
                operation.fail(error)
            }
        })
        runOnWorker(deleteOperation, DownloadError.Code.LOCAL_DELETE_FAILED) { client ->
            client.deleteResource(SdkResourceRequest(request.name, request.businessId)).getOrThrow()
            // After the client deletes the files, the task and last snapshot are dropped. The next
            // download then builds a new DownloadTask, and new listeners get no replay.
            // downloadStarted stays set, so the task listener is not registered again.
            synchronized(stateLock) {
                entry.downloadTask = null
                entry.lastState = null
            }
            deleteOperation.succeed(Unit)
        }
    }

    override fun fetchResourceInfo(request: ResourceRequest, callback: ResourceCallback<ResourceInfo>) {
        val operation = OperationCallback(callback)
        validateRequest(request, operation) ?: return
        // This is the same metadata stage as download, except that it succeeds with the
        // ResourceSnapshot itself and starts no download.
        runOnWorker(operation, DownloadError.Code.DOWNLOAD_FAILED) { client ->
            fetchMetadata(client, request, operation) { resource -> operation.succeed(resource) }
        }
    }

    override fun removeListener(request: ResourceRequest, listener: ResourceDownloadListener) {
        synchronized(stateLock) {
            val entry = resourceEntries[request] ?: return
            // Removal is by identity. Deliveries already queued for this binding are skipped,
            // because deliverToListener checks that the listener still maps to the same
            // ListenerEntry.
            if (entry.listeners.remove(listener) == null) return
            // The entry is dropped only when it holds no other listener and no download or delete
            // state, so a busy entry keeps its task and snapshot.
            if (entry.listeners.isEmpty() && entry.downloadTask == null && !entry.downloadStarted && !entry.deleting) {
                resourceEntries.remove(request)
            }
            eventLogger("event = listener_remove, resource = ${request.name}, count = ${entry.listeners.size}")
        }
    }

    /**
     * Returns Unit? so callers can write `?: return`. Null means the operation has already failed
     * with INVALID_ARGUMENT.
     */
    private fun validateRequest(request: ResourceRequest, operation: OperationCallback<*>): Unit? {
        if (request.name.isBlank()) {
            operation.fail(
                DownloadError(
                    code = DownloadError.Code.INVALID_ARGUMENT,
                    message = "Resource name must not be blank",
                ),
            )
            return null
        }
        return Unit
    }

    private fun <T> runOnWorker(
        operation: OperationCallback<T>,
        errorCode: DownloadError.Code,
        block: (EpResourceClient) -> Unit,
    ) {
        // The outer try covers worker.execute itself: if the executor throws, for example by
        // rejecting the task, the operation fails with SERVICE_UNAVAILABLE.
        try {
            worker.execute {
                try {
                    // If clientFactory throws, sdk stays null and the next operation tries to
                    // create the client again.
                    val client = sdk ?: synchronized(clientLock) {
                        sdk ?: clientFactory().also { sdk = it }
                    }
                    block(client)
                } catch (e: Exception) {
                    // Exceptions from client creation or from block are mapped with the caller's
                    // errorCode. If block has already completed the operation, this fail is
                    // ignored by OperationCallback.
                    operation.fail(toDownloadError(e, errorCode))
                }
            }
        } catch (e: Exception) {
            operation.fail(
                DownloadError(
                    code = DownloadError.Code.SERVICE_UNAVAILABLE,
                    message = "Resource executor rejected operation",
                ),
            )
        }
    }

    private fun <T> fetchMetadata(
        client: EpResourceClient,
        request: ResourceRequest,
        operation: OperationCallback<T>,
        onReady: (ResourceSnapshot) -> Unit,
    ) {
        // Only one outcome is reported, from either the result callback or a thrown exception. If
        // the client calls back twice, or calls back and then throws, the later outcome is
        // ignored.
        val completed = AtomicBoolean()
        statusLogger("event = metadata_requested")
        eventLogger("event = fetch_info, resource = ${request.name}, business_id = ${request.businessId}")
        val normalizedName = wt0.h_2.d(request.name)
        if (normalizedName != request.name) {
            statusLogger("event = sdk_resource_name_normalized")
            eventLogger(
                "event = sdk_resource_name_normalized, requested = ${request.name}, normalized = $normalizedName",
            )
        }
        try {
            client.requestInfo(SdkResourceRequest(request.name, request.businessId)) { result ->
                if (completed.compareAndSet(false, true)) {
                    result.fold(
                        onSuccess = { info -> onReady(ResourceSnapshot(request, info)) },
                        onFailure = { operation.fail(toDownloadError(it, DownloadError.Code.METADATA_FAILED)) },
                    )
                }
            }
        } catch (e: Exception) {
            if (completed.compareAndSet(false, true)) {
                operation.fail(toDownloadError(e, DownloadError.Code.METADATA_FAILED))
            }
        }
    }

    /**
     * Runs in this order: prepare, validate, register the task listener once, start or reuse the
     * task, then succeed with the task.
     */
    private fun submitDownload(
        client: EpResourceClient,
        resource: ResourceSnapshot,
        operation: OperationCallback<ResourceDownloadTask>,
    ) {
        // prepare's result carries the info to download and a downloadedBytes value, which becomes
        // the new task's checkpointBytes.
        val prepared = client.prepare(resource.sdkInfo).getOrElse {
            operation.fail(toDownloadError(it, DownloadError.Code.LOCAL_QUERY_FAILED))
            return
        }
        if (!isValidResourceInfo(resource.request, prepared.info)) {
            operation.fail(
                DownloadError(
                    code = DownloadError.Code.METADATA_FAILED,
                    message = "Invalid prepared resource metadata",
                ),
            )
            return
        }
        val preparedResource = ResourceSnapshot(resource.request, prepared.info)
        val task = try {
            // Task selection happens under stateLock, so it cannot interleave with delete,
            // onSdkUpdate or another submit for the same entry. startDownload is called while the
            // lock is held.
            synchronized(stateLock) {
                val entry = resourceEntries.getOrPut(resource.request, { ResourceEntry(resource.request) })
                if (entry.deleting) {
                    operation.fail(
                        DownloadError(
                            code = DownloadError.Code.CONFLICT,
                            message = "Resource cache is being deleted",
                        ),
                    )
                    return
                }
                // The task listener is registered once per entry. Later downloads for the same
                // request reuse it.
                if (!entry.downloadStarted) {
                    client.addTaskListener(
                        SdkResourceRequest(resource.request.name, resource.request.businessId),
                        entry.taskListener,
                    )
                    entry.downloadStarted = true
                }
                val currentTask = entry.downloadTask
                val sdkTask = try {
                    client.startDownload(prepared.info)
                } catch (startError: IllegalStateException) {
                    if (currentTask != null && !currentTask.snapshot().state.isTerminal()) {
                        operation.fail(
                            DownloadError(
                                code = DownloadError.Code.CONFLICT,
                                message = "Another resource version is active",
                            ),
                        )
                        return
                    }
                    operation.fail(toDownloadError(startError, DownloadError.Code.DOWNLOAD_FAILED))
                    return
                }
                // The client returned a task whose id matches the current one, so the existing
                // DownloadTask is kept, with its checkpointBytes and progressed flag. No extra
                // initial snapshot is published.
                if (currentTask != null && currentTask.taskId == sdkTask.a) {
                    statusLogger("event = task_reused")
                    currentTask
                } else {
                    DownloadTask(entry, preparedResource, sdkTask, prepared.downloadedBytes).also { newTask ->
                        entry.downloadTask = newTask
                        // Clearing lastState means the new task's first snapshot is never compared
                        // with the old task's, and addListener replays nothing until it is
                        // published.
                        entry.lastState = null
                        callbackExecutor.execute {
                            synchronized(stateLock) {
                                // The initial publish is queued and only happens if this task is
                                // still current when it runs. A task replaced by a later submit,
                                // or cleared by delete, publishes nothing.
                                if (entry.downloadTask === newTask) {
                                    publishSnapshot(entry, newTask.snapshot())
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            operation.fail(toDownloadError(e, DownloadError.Code.DOWNLOAD_FAILED))
            return
        }
        statusLogger("event = download_submitted")
        // A null or blank md5 is logged as unknown.
        val md5 = resource.md5?.takeIf { !it.isBlank() } ?: "unknown"
        eventLogger(
            "event = download_submitted, resource = ${resource.request.name}, task = ${task.taskId}, " +
                "version = ${resource.version}, md5 = $md5",
        )
        operation.succeed(task)
    }

    private fun toSnapshot(
        sdkSnapshot: q,
        resourceInfo: ResourceSnapshot,
        failure: DownloadError?,
    ): ResourceDownloadSnapshot {
        // The state is mapped by enum name with valueOf. An SDK state name that has no match in
        // ResourceDownloadState throws IllegalArgumentException, which reaches the caller of
        // toSnapshot.
        val state = sdkSnapshot.c_3
        return ResourceDownloadSnapshot(
            sdkSnapshot.a,
            resourceInfo,
            ResourceDownloadState.valueOf(state.name),
            sdkSnapshot.d,
            sdkSnapshot.e,
            sdkSnapshot.f,
            sdkSnapshot.g,
            sdkSnapshot.h,
            sdkSnapshot.i,
            if (state == SdkDownloadState.FAILED) {
                // If a FAILED snapshot is built before onSdkUpdate has stored task.failure, it
                // carries this general error, which has canRetry left at its default.
                failure ?: DownloadError(
                    code = DownloadError.Code.DOWNLOAD_FAILED,
                    message = "Resource download failed; SDK failure details are pending",
                )
            } else {
                null
            },
            sdkSnapshot.j,
        )
    }

    private fun toDownloadError(
        error: Throwable?,
        code: DownloadError.Code,
        backendCode: String? = null,
        message: String? = null,
    ): DownloadError {
        // Order of checks: a file-in-use error becomes CONFLICT, then insufficient storage
        // overrides the given code, and only after that does the given code apply with a retry
        // flag.
        if (error is ResourceFileInUseException) {
            return DownloadError(code = DownloadError.Code.CONFLICT, message = "Resource file is in use")
        }
        // The explicit message is checked first, then every throwable in the cause chain. The
        // identity set ends the walk if a chain loops back on itself.
        val insufficientStorage = ar0.a_2.a(message ?: "") || run {
            val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            var current = error
            while (current != null && visited.add(current)) {
                // A chain element matches on error code 1006 for BaseException or nt0.c, on ENOSPC
                // or EDQUOT for ErrnoException, or when ar0.a_2.a accepts its message.
                if (current is BaseException && current.errorCode == 1006 ||
                    current is nt0.c && current.a == 1006 ||
                    current is ErrnoException &&
                    current.errno in setOf(OsConstants.ENOSPC, OsConstants.EDQUOT) ||
                    ar0.a_2.a(current.message ?: "")
                ) {
                    // This exits only the run block and yields true.
                    return@run true
                }
                current = current.cause
            }
            false
        }
        if (insufficientStorage) {
            return DownloadError(
                code = DownloadError.Code.INSUFFICIENT_STORAGE,
                message = "Insufficient storage space",
                backendCode = backendCode,
            )
        }
        // The explicit message wins, then the throwable's own message, then the fixed text. For
        // example, a throwable with no message and no explicit message gives "Resource operation
        // failed".
        val resolvedMessage = message ?: error?.message ?: "Resource operation failed"

        // Network failures anywhere in the cause chain make the error retryable
        var canRetry = false
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var cause = error
        // The first retryable cause sets canRetry and ends the walk. An s_2 with a failing code
        // ends it early, so canRetry stays false.
        while (cause != null && seen.add(cause)) {
            if (cause is s_2) {
                // SDK failures that carry an error code or a non-2xx status end the search
                val details = SdkErrorParser.parse(cause)
                // Example: an s_2 with status 503 wrapping a SocketTimeoutException stops here,
                // with canRetry false. With status 200 and error code 0, the walk goes on to the
                // wrapped timeout and canRetry becomes true.
                if (details?.errorCode?.let { it != 0 } == true) break
                if (details?.statusCode?.let { it !in 200..299 } == true) break
            } else {
                val retryable = when (cause) {
                    is bp.e_2 -> cause.e == 0 && cause.f < 0
                    is SocketException, is SocketTimeoutException, is UnknownHostException -> true
                    is nt0.c -> {
                        val text = cause.message ?: ""
                        // An nt0.c is retryable only if its a is 400 or 601 and its message
                        // contains one of the listed substrings.
                        cause.a in setOf(400, 601) &&
                            listOf(
                                "net::ERR_INTERNET_DISCONNECTED",
                                "net::ERR_NETWORK_CHANGED",
                                "net::ERR_CONNECTION_RESET",
                                "net::ERR_NAME_NOT_RESOLVED",
                                "net::ERR_CONNECTION_TIMED_OUT",
                                "net::ERR_TIMED_OUT",
                                "UnknownHostException",
                                "SocketException",
                                "SocketTimeoutException",
                                "ConnectException",
                                "network_not_available",
                            ).any { text.contains(it) }
                    }
                    else -> false
                }
                if (retryable) {
                    canRetry = true
                    break
                }
            }
            cause = cause.cause
        }
        // backendCode passes through unchanged and is null unless a caller supplies it.
        return DownloadError(code, resolvedMessage, backendCode, canRetry)
    }

    private fun isValidResourceInfo(request: ResourceRequest, info: ResourceDownloadInfo): Boolean =
        runCatching {
            // Checks that the info names the same name and businessId as the request, and that the
            // values ResourceSnapshot exposes as version, size and urls are non-blank, positive,
            // and non-empty with no blank url. Any exception from these getters yields false.
            info.request == SdkResourceRequest(request.name, request.businessId) &&
                !info.version.isNullOrBlank() &&
                info.downloadSizeBytes > 0L &&
                !info.urls.isNullOrEmpty() &&
                info.urls.all { !it.isNullOrBlank() }
        }.getOrDefault(false)

    private fun deliverToListener(
        entry: ResourceEntry,
        listenerEntry: ListenerEntry,
        snapshot: ResourceDownloadSnapshot,
        version: Long,
    ) {
        // All checks run under the lock. The entry must still be registered for its request, the
        // listener must still map to this ListenerEntry, the snapshot must belong to the current
        // task, and its version must be newer than the last one delivered.
        val changed = synchronized(stateLock) {
            if (resourceEntries[entry.request] === entry &&
                entry.listeners[listenerEntry.listener] === listenerEntry
            ) {
                val currentTask = entry.downloadTask
                // Example: if version 5 has already reached this listener, a queued delivery of
                // version 4 is dropped.
                if (currentTask?.taskId == snapshot.taskId && listenerEntry.lastVersion < version) {
                    listenerEntry.lastVersion = version
                    // A newer version whose snapshot equals the last one delivered still advances
                    // lastVersion, but does not call the listener.
                    val different = listenerEntry.lastSnapshot != snapshot
                    listenerEntry.lastSnapshot = snapshot
                    different
                } else {
                    false
                }
            } else {
                false
            }
        }
        if (changed) {
            // The listener is called outside the lock, and its exceptions are swallowed by
            // runCallback.
            runCallback { listenerEntry.listener.onSnapshot(snapshot) }
        }
    }

    private fun onSdkUpdate(entry: ResourceEntry, sdkSnapshot: q, error: Exception?) {
        synchronized(stateLock) {
            val task = entry.downloadTask ?: return
            // Updates are ignored when there is no current task, for example after a delete, or
            // when they carry another task's id.
            if (task.taskId != sdkSnapshot.a) return
            if (sdkSnapshot.c_3 == SdkDownloadState.FAILED) {
                // The converted error is kept on the task, so later snapshot() calls on a FAILED
                // task report it instead of the general error.
                task.failure = toDownloadError(error, DownloadError.Code.DOWNLOAD_FAILED)
                statusLogger(
                    "event = sdk_download_failed, code = ${task.failure?.code}, can_retry = ${task.failure?.canRetry}",
                )
                eventLogger(
                    "event = sdk_download_failure_detail, task = ${sdkSnapshot.a}, error = $error, " +
                        "stack = ${error?.stackTraceToString()}",
                )
            }
            publishSnapshot(entry, task.applyCheckpoint(toSnapshot(sdkSnapshot, task.resourceInfo, task.failure)))
        }
    }

    // Must be called while holding stateLock
    private fun publishSnapshot(entry: ResourceEntry, snapshot: ResourceDownloadSnapshot) {
        val previous = entry.lastState
        val taskId = snapshot.taskId
        val state = snapshot.state
        // Drop stale snapshots and regressions out of a terminal state
        if (previous != null && taskId == previous.taskId &&
            (snapshot.timestamp < previous.timestamp || previous.state.isTerminal() && !state.isTerminal())
        ) {
            return
        }
        // An identical snapshot changes nothing: it gets no version bump and no deliveries.
        if (previous == snapshot) return
        entry.lastState = snapshot
        // The version rises only for accepted snapshots. deliverToListener uses it to order
        // deliveries per listener.
        entry.version += 1L
        val bytes = snapshot.downloadedBytes
        if (previous?.state != state) {
            statusLogger(
                "event = download_state, state = $state, attempt = ${snapshot.attempt}, from_cache = ${snapshot.fromCache}",
            )
            eventLogger(
                "event = download_state, resource = ${entry.request.name}, task = $taskId, state = $state, " +
                    "attempt = ${snapshot.attempt}, bytes = $bytes",
            )
        }
        val total = snapshot.totalBytes
        // Example: 4,500 of 10,000 bytes gives 45 percent and step 4, and 12,000 of 10,000 is
        // capped at 100. With a total of zero or less, the percent is 0.
        val percent = if (total <= 0L) 0 else (bytes.toDouble() / total * 100).toInt().coerceIn(0, 100)
        val progressStep = percent / 10
        // Progress is logged only when the ten-percent step changes or the task changes. The first
        // publish on an entry always logs, because lastProgressStep starts at -1.
        if (entry.lastProgressStep != progressStep || previous?.taskId != taskId) {
            entry.lastProgressStep = progressStep
            eventLogger("event = download_progress, task = $taskId, percent = $percent, bytes = $bytes, total = $total")
        }
        for (listenerEntry in entry.listeners.values) {
            // Each delivery captures this snapshot and version now and runs later on
            // callbackExecutor, outside the lock.
            val version = entry.version
            callbackExecutor.execute { deliverToListener(entry, listenerEntry, snapshot, version) }
        }
    }

    /**
     * Exceptions from caller callbacks are logged by class name and swallowed, so they never reach
     * callbackExecutor. Errors other than Exception still propagate.
     */
    private fun runCallback(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            statusLogger("event = callback_error")
            eventLogger("event = callback_error, exception = ${e.javaClass.simpleName}")
        }
    }

    /**
     * downloadStarted marks that taskListener has been registered with the client for this
     * request. version counts accepted snapshots, starting at 0.
     */
    private inner class ResourceEntry(val request: ResourceRequest) {
        val listeners = IdentityHashMap<ResourceDownloadListener, ListenerEntry>()
        var downloadTask: DownloadTask? = null
        var lastState: ResourceDownloadSnapshot? = null
        var version = 0L
        var lastProgressStep = -1
        var downloadStarted = false
        var deleting = false

        /**
         * Every override hands its snapshot to onSdkUpdate for this entry. Only b passes an
         * exception through.
         */
        val taskListener = object : i_2() {
            override fun a(snapshot: q) {
                onSdkUpdate(this@ResourceEntry, snapshot, null)
            }

            override fun b(snapshot: q, error: Exception?) {
                onSdkUpdate(this@ResourceEntry, snapshot, error)
            }

            override fun c(snapshot: q) {
                onSdkUpdate(this@ResourceEntry, snapshot, null)
            }

            override fun d(snapshot: q) {
                onSdkUpdate(this@ResourceEntry, snapshot, null)
            }

            override fun e(snapshot: q) {
                onSdkUpdate(this@ResourceEntry, snapshot, null)
            }

            override fun f(snapshot: q) {
                onSdkUpdate(this@ResourceEntry, snapshot, null)
                // The lock is taken again after onSdkUpdate, so the task is checked against the
                // snapshot's id once more before cleanup.
                val completedTask = synchronized(stateLock) {
                    downloadTask?.takeIf { it.taskId == snapshot.a }
                }
                if (completedTask == null) return
                try {
                    // clearCheckpoint runs on the worker through the existing sdk field. If the
                    // executor throws, the cleanup is skipped and logged.
                    worker.execute { sdk?.clearCheckpoint(completedTask.resourceInfo.sdkInfo) }
                } catch (e: Exception) {
                    statusLogger("event = completed_cleanup_rejected")
                    eventLogger("event = completed_cleanup_rejected, resource = ${request.name}")
                }
            }
        }
    }

    /**
     * Holds the delivery state for one binding. A new binding of the same listener gets a fresh
     * ListenerEntry, starting at -1, so it accepts the next version.
     */
    private class ListenerEntry(val listener: ResourceDownloadListener) {
        var lastVersion = -1L
        var lastSnapshot: ResourceDownloadSnapshot? = null
    }

    private inner class OperationCallback<T>(val callback: ResourceCallback<T>) {
        /**
         * Set by the first succeed or fail, so each caller callback fires at most once, and later
         * results are ignored.
         */
        val completed = AtomicBoolean()

        fun fail(error: DownloadError) {
            if (completed.compareAndSet(false, true)) {
                statusLogger("event = operation_failed, code = ${error.code}, can_retry = ${error.canRetry}")
                eventLogger("event = operation_failed, code = ${error.code}, backend_code = ${error.backendCode}")
                // Results are handed to callbackExecutor, so callers never run on the worker or
                // under stateLock.
                callbackExecutor.execute { runCallback { callback.onFailure(error) } }
            }
        }

        fun succeed(value: T) {
            if (completed.compareAndSet(false, true)) {
                callbackExecutor.execute { runCallback { callback.onSuccess(value) } }
            }
        }
    }

    /**
     * The ResourceInfo values are read from the SDK info once, at construction. The url list is a
     * copy wrapped as unmodifiable, so it does not change afterwards.
     */
    private class ResourceSnapshot(
        override val request: ResourceRequest,
        val sdkInfo: ResourceDownloadInfo,
    ) : ResourceInfo {
        override val version: String? = sdkInfo.version
        override val size: Long = sdkInfo.downloadSizeBytes
        override val md5: String? = sdkInfo.md5
        val urls: List<String> = Collections.unmodifiableList(ArrayList(sdkInfo.urls))
    }

    private inner class DownloadTask(
        val entry: ResourceEntry,
        val resourceInfo: ResourceSnapshot,
        val sdkTask: r_2,
        val checkpointBytes: Long,
    ) : ResourceDownloadTask {
        /**
         * Read once from sdkTask.b(). Task reuse and stale-update checks compare against this
         * value.
         */
        override val taskId: String = sdkTask.b()
        var progressed = false
        @Volatile var failure: DownloadError? = null

        override fun snapshot(): ResourceDownloadSnapshot =
            applyCheckpoint(toSnapshot(sdkTask.a(), resourceInfo, failure))

        override fun resume(): Boolean = runControl("resume") { sdkTask.c() }

        override fun cancel(): Boolean = runControl("cancel") { sdkTask.cancel() }

        override fun pause(): Boolean = runControl("pause") { sdkTask.pause() }

        /**
         * Runs under stateLock, and a thrown exception counts as not accepted. Only an accepted
         * resume on the entry's current task queues a fresh snapshot publish, and that publish is
         * checked again when it runs. Pause and cancel publish nothing here.
         */
        fun runControl(action: String, block: () -> Boolean): Boolean {
            synchronized(stateLock) {
                val accepted = try {
                    block()
                } catch (e: Exception) {
                    eventLogger(
                        "event = control_error, action = $action, task = $taskId, exception = ${e.javaClass.simpleName}",
                    )
                    false
                }
                if (accepted && entry.downloadTask === this && action == "resume") {
                    callbackExecutor.execute {
                        synchronized(stateLock) {
                            if (entry.downloadTask === this) {
                                publishSnapshot(entry, snapshot())
                            }
                        }
                    }
                }
                statusLogger("event = task_control, action = $action, accepted = $accepted")
                eventLogger("event = task_control, action = $action, task = $taskId, accepted = $accepted")
                return accepted
            }
        }

        // Until the SDK reports progress, active states show the checkpoint's bytes
        @Synchronized
        fun applyCheckpoint(snapshot: ResourceDownloadSnapshot): ResourceDownloadSnapshot {
            val bytes = snapshot.downloadedBytes
            if (bytes > 0L) {
                progressed = true
            }
            // Example: with checkpointBytes 3,000, a DOWNLOADING snapshot at 0 bytes reports
            // 3,000. Once any snapshot shows more than zero bytes, progressed stays true and later
            // zero-byte snapshots pass unchanged. @Synchronized guards progressed, because
            // snapshot() can run without stateLock.
            return if (!progressed && bytes == 0L &&
                snapshot.state in setOf(
                    ResourceDownloadState.QUEUED,
                    ResourceDownloadState.DOWNLOADING,
                    ResourceDownloadState.PAUSED,
                )
            ) {
                snapshot.copy(downloadedBytes = checkpointBytes)
            } else {
                snapshot
            }
        }
    }
}
