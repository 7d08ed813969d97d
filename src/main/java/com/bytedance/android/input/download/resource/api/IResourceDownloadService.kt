/*
 * Declares the resource download operations, plus a companion that forwards each call to an
 * implementation found through ServiceLocator. The companion looks the implementation up once,
 * lazily, and reuses that result for every later call, even when the result is null. With no
 * implementation, queryLocalResource, loadCheckpoint, delete and fetchResourceInfo log the failure
 * and post a SERVICE_UNAVAILABLE error to the callback on the main looper. In the same case,
 * download throws IllegalStateException, and addListener and removeListener return without doing
 * anything.
 */
package com.bytedance.android.input.download.resource.api

import android.os.Handler
import android.os.Looper
import androidx.annotation.AnyThread
import com.bytedance.android.input.basic.IAppGlobals
import resourceclient.ResourceDeleteCallback
import resourceclient.ResourceDownloadCallback
import resourceclient.ResourceDownloadListener
import resourcemodel.ResourceCallback
import resourcemodel.ResourceCheckpoint
import resourcemodel.ResourceInfo
import resourcequery.LocalResourceCallback
import spi.ServiceLocator

/**
 * Callers may use these methods from any thread; the companion itself only switches threads when
 * it posts the unavailable error.
 */
@AnyThread
interface IResourceDownloadService {

    fun download(request: ResourceRequest, callback: ResourceDownloadCallback)

    /** Tells [listener] each new snapshot of the request's download, starting with the latest. */
    fun addListener(request: ResourceRequest, listener: ResourceDownloadListener)

    fun removeListener(request: ResourceRequest, listener: ResourceDownloadListener)

    fun queryLocalResource(request: ResourceRequest, callback: LocalResourceCallback)

    fun loadCheckpoint(request: ResourceRequest, callback: ResourceCallback<ResourceCheckpoint?>)

    fun delete(request: ResourceRequest, callback: ResourceDeleteCallback)

    fun fetchResourceInfo(request: ResourceRequest, callback: ResourceCallback<ResourceInfo>)

    /**
     * Delegates to the registered SPI implementation; reports an error when none is available.
     */
    companion object DEFAULT : IResourceDownloadService {

        private const val TAG = "ResourceDownload"

        // The lookup runs on first access and lazy caches its outcome, including null, so an
        // implementation registered after that first access is never picked up.
        private val serviceLazy: IResourceDownloadService? by lazy {
            ServiceLocator.Default.find(IResourceDownloadService::class.java)
        }
        // The handler is created only when the first unavailable error needs posting, and it is
        // bound to the main looper so errors reach callbacks on the main thread.
        private val mainHandlerLazy: Handler by lazy { Handler(Looper.getMainLooper()) }

        private fun resolveService(): IResourceDownloadService? {
            return serviceLazy
        }

        private fun reportUnavailable(callback: ResourceCallback<*>) {
            IAppGlobals.DEFAULT.info(
                TAG,
                "[ResourceDownload][Wrappter] event = resolve_spi, result = unavailable",
            )
            val error = DownloadError(
                code = DownloadError.Code.SERVICE_UNAVAILABLE,
                message = "Resource download SPI is missing",
            )
            // Because the error is posted rather than called directly, onError runs after the
            // calling method has returned, never inside it, even when the caller is already on the
            // main thread.
            mainHandlerLazy.post { callback.onFailure(error) }
        }

        override fun download(request: ResourceRequest, callback: ResourceDownloadCallback) {
            val service = resolveService()
            if (service == null) {
                IAppGlobals.DEFAULT.info(
                    TAG,
                    "[ResourceDownload][Wrappter] event = resolve_spi, result = unavailable",
                )
                // Unlike the other operations, a missing implementation here becomes an exception
                // on the calling thread, and the callback is never invoked, so callers of download
                // must handle the throw.
                throw IllegalStateException("Resource download SPI is missing")
            }
            service.download(request = request, callback = callback)
        }

        override fun addListener(request: ResourceRequest, listener: ResourceDownloadListener) {
            resolveService()?.addListener(request, listener)
        }

        override fun removeListener(request: ResourceRequest, listener: ResourceDownloadListener) {
            // A missing implementation makes the listener calls silent no-ops: nothing is logged
            // and there is no callback to tell.
            resolveService()?.removeListener(request, listener)
        }

        override fun queryLocalResource(request: ResourceRequest, callback: LocalResourceCallback) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.queryLocalResource(request = request, callback = callback)
        }

        override fun loadCheckpoint(request: ResourceRequest, callback: ResourceCallback<ResourceCheckpoint?>) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.loadCheckpoint(request = request, callback = callback)
        }

        override fun delete(request: ResourceRequest, callback: ResourceDeleteCallback) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.delete(request = request, callback = callback)
        }

        override fun fetchResourceInfo(request: ResourceRequest, callback: ResourceCallback<ResourceInfo>) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.fetchResourceInfo(request = request, callback = callback)
        }

    }
}
