/*
 * Manages the offline speech-recognition model by handing loading, acquiring and idle release to a
 * ModelManager. The ModelManager is built from lambdas that resolve the local path, acquire a
 * shared copy, load and unload through SAMICore, log, and run a native guard check. Release is
 * asynchronous: release() broadcasts an in-package intent, and the receiver registered in
 * setListener then runs the stored callback. localPath is cached by prepare() and cleared by
 * stop() only after an idle release succeeds.
 */
package com.bytedance.android.input.speech.offline_model.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.common.asr.api.IOfflineAsrModelHandle
import com.bytedance.android.input.common.asr.sdkImpl.guard.GuardViolationReporter
import com.bytedance.android.input.common.asr.sdkImpl.guard.OfflineModelGuard
import com.mammon.audiosdk.SAMICore
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl

import ia.ModelManager
import ia.ModelPathProvider

import ga.ModelLogger

import ka.EnabledModelRegistry

import t6.SharedModelAcquirer

import a6.ModelReleaseListener

@ServiceImpl
class OfflineAsrModelHandle : IOfflineAsrModelHandle {

    /**
     * Volatile because onReceive reads it outside the lock, while setListener writes it under the
     * instance lock.
     */
    @Volatile
    private var releaseCallback: (() -> Unit)? = null

    /**
     * Both registered actions reach this receiver, and it does not check the action, so either one
     * runs the callback.
     */
    private val idleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            releaseCallback?.invoke()
        }
    }

    /**
     * Prevents registering idleReceiver twice; calls after the first only replace the callback.
     */
    private var receiverRegistered: Boolean = false
    private var localPath: String = ""

    @Synchronized
    override fun prepare() {
        // A null path from the provider is stored as an empty string.
        localPath = ModelPathProvider.localPath().orEmpty()
    }

    override fun isReady(): Boolean {
        return try {
            // This can unload the model, so isReady has a side effect; an exception is logged and
            // counts as not ready.
            modelManager.releaseIfIdle()
        } catch (error: Exception) {
            ModelLogger.logFailure("model_idle_release_failed", error)
            false
        }
    }

    @Synchronized
    override fun setListener(listener: ModelReleaseListener?) {
        releaseCallback = listener
        if (receiverRegistered) {
            return
        }
        val app = IAppGlobals.application
        val filter = IntentFilter().apply {
            addAction("com.bytedance.android.doubaoime.OFFLINE_MODEL_RELEASE_IDLE")
            addAction("com.bytedance.android.doubaoime.OFFLINE_MODEL_ENABLED_CHANGED")
        }
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver these actions to the receiver.
        ContextCompat.registerReceiver(
            app, idleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    @Synchronized
    override fun start() {
        try {
            // A SecurityException, such as the guard lambda throws, is logged as a rejection;
            // other exceptions are logged as preload failures.
            modelManager.preload()
        } catch (error: SecurityException) {
            ModelLogger.i("event = model_guard_rejected, error = $error")
        } catch (error: Exception) {
            ModelLogger.logFailure("model_preload_failed", error)
        }
    }

    @Synchronized
    override fun stop() {
        // The path is cleared and the release announced only when the idle release reported
        // success.
        if (!isReady()) {
            return
        }
        localPath = ""
        IAppGlobals.notifyModelReleased()
    }

    override fun release() {
        val ctx = IAppGlobals.application
        val action = "com.bytedance.android.doubaoime.OFFLINE_MODEL_RELEASE_IDLE"
        // setPackage limits delivery to this app, which matches the not-exported receiver.
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName))
    }

    @Synchronized
    override fun getModelDir(): String {
        return localPath
    }

    // True while a model other than the current local one is loaded; any failure also counts as true.
    override fun isRunning(): Boolean {
        return runCatching { 
            // Locks modelManager rather than this, so it does not wait on the synchronized
            // methods. For example, loaded "/a" with provider "/b" gives true, and nothing loaded
            // gives false.
            synchronized(modelManager) {
                modelManager.loadedPath != null && modelManager.loadedPath != modelManager.pathProvider.invoke()
            }
        }.getOrElse {
            true
        }
    }

    override fun getModelFile(): IOfflineAsrModelHandle.ModelResource? {
        return try {
            EnabledModelRegistry.withEnabledRecord { record ->
                val acquisition = try {
                    modelManager.acquire()
                } catch (error: SecurityException) {
                    ModelLogger.i("event = model_guard_rejected, error = $error")
                    // A guard rejection becomes a null acquisition, so null is returned and no
                    // model_acquired event is logged.
                    null
                }
                acquisition?.let {
                    // The enabled record is logged only when its path matches the acquired one;
                    // otherwise null is logged.
                    ModelLogger.logModelEvent(record?.takeIf { it.path == acquisition.path }, "model_acquired")
                    AcquiredModel(acquisition, record)
                }
            }
        } catch (error: Exception) {
            ModelLogger.logFailure("model_acquire_failed", error)
            null
        }
    }

    /**
     * The lambdas supply, in order: the path, the shared acquisition, the native load, the native
     * unload, logging and the guard check.
     */
    private val modelManager = ModelManager(
        { ModelPathProvider.localPath() },
        { path -> SharedModelAcquirer.acquire(path, true) },
        { path ->
            val record = EnabledModelRegistry.enabledRecord()?.takeIf { it.path == path }
            val result = SAMICore.LoadOfflineAsrModel(path)
            // Only a zero result counts as loaded for logging; the raw code still goes back to
            // ModelManager.
            if (result == 0) {
                ModelLogger.logModelEvent(record, "model_preloaded")
            }
            result
        },
        { SAMICore.UnloadOfflineAsrModel() },
        { ModelLogger.i(it) },
        {
            // Locking the guard class serializes the one-time reporter setup and the checks across
            // threads.
            synchronized(OfflineModelGuard::class.java) {
                // Fails closed before any native call when the audio library is missing.
                if (!OfflineModelGuard.audioLibLoaded) throw SecurityException("AudioSDK Guard unavailable")
                runCatching {
                    if (!OfflineModelGuard.verified) {
                        OfflineModelGuard.nativeSetReporter(GuardViolationReporter())
                        OfflineModelGuard.verified = true
                    }
                    OfflineModelGuard.nativeRunChecks()
                }.onFailure {
                    IAppGlobals.log("OfflineGuard", "SDK internal Guard unavailable: $it")
                    // Any failure from reporter setup or the checks becomes a SecurityException
                    // that keeps the cause.
                    throw SecurityException("Offline model authorization unavailable", it)
                }.onSuccess {
                    val result = (it as Number).toInt()
                    // A non-zero check result is treated as a refusal and aborts the caller's
                    // operation.
                    if (result != 0) {
                        IAppGlobals.log("OfflineGuard", "SDK internal Guard rejected offline model: result=$result")
                        throw SecurityException("Offline model authorization failed: result=$result")
                    }
                }
            }
        }
    )
}
