/*
 * Describes a handle to an offline speech-recognition model: access to its file and directory,
 * preparation and readiness, a start/stop running state, a release listener and final release. The
 * companion forwards every call to an implementation looked up once on first use. When the lookup
 * returns null, each call falls back to a fixed default: null file, empty directory, ready, not
 * running. Calls that return nothing become no-ops.
 */
package com.bytedance.android.input.common.asr.api

import asrmodel.ModelReleaseListener
import java.io.Closeable
import services.SafeServiceManager

interface IOfflineAsrModelHandle {
    fun getModelFile(): ModelResource?
    fun getModelDir(): String
    fun prepare()
    fun isReady(): Boolean
    fun setListener(listener: ModelReleaseListener?)
    fun start()
    fun stop()
    fun isRunning(): Boolean
    fun release()

    /**
     * ModelResource extends Closeable, so a holder can scope it with use { }.
     */
    interface ModelResource : Closeable {
        fun isOpen(): Boolean
        fun getPath(): String
    }

    // Delegates to the registered implementation when one is available.
    companion object : IOfflineAsrModelHandle {

        /**
         * The lookup is cached after first access, even when it returns null.
         */
        private val handleLazy = lazy { SafeServiceManager.get(IOfflineAsrModelHandle::class.java) }

        private fun getHandle(): IOfflineAsrModelHandle? {
            return handleLazy.value
        }

        override fun getModelFile(): ModelResource? {
            return getHandle()?.getModelFile()
        }

        override fun getModelDir(): String {
            return getHandle()?.getModelDir() ?: ""
        }

        override fun prepare() {
            getHandle()?.prepare()
        }

        override fun isReady(): Boolean {
            // With no implementation this reports true, so a readiness check passes even though no
            // model exists.
            return getHandle()?.isReady() ?: true
        }

        override fun setListener(listener: ModelReleaseListener?) {
            getHandle()?.setListener(listener)
        }

        override fun start() {
            getHandle()?.start()
        }

        override fun stop() {
            getHandle()?.stop()
        }

        override fun isRunning(): Boolean {
            return getHandle()?.isRunning() ?: false
        }

        override fun release() {
            getHandle()?.release()
        }
    }
}
