/*
 * Declares the resource download operations, plus a companion that forwards each call to an
 * implementation found through ServiceLocator. The companion looks the implementation up once,
 * lazily, and reuses that result for every later call, even when the result is null. With no
 * implementation, prefetch, queryStatus, resume, fetchInfo and fetchList log the failure and post
 * a SERVICE_UNAVAILABLE error to the callback on the main looper. In the same case, download
 * throws IllegalStateException and cancel2 returns without doing anything.
 */
package com.bytedance.android.input.download.resource.api

import android.os.Handler
import android.os.Looper
import androidx.annotation.AnyThread
import com.bytedance.android.input.basic.IAppGlobals
import downloadcallback.DownloadCallback
import downloadcallback.PrefetchCallback
import downloadcallback.StatusCallback
import handler.AppHandler
import result.ResourceInfo
import result.ResourceList
import result.ResultCallback
import resume.ResumeCallback
import spi.ServiceLocator

/**
 * Callers may use these methods from any thread; the companion itself only switches threads when
 * it posts the unavailable error.
 */
@AnyThread
interface IResourceDownloadService {

    fun download(request: ResourceRequest, callback: DownloadCallback)

    fun prefetch(request: ResourceRequest, callback: PrefetchCallback)

    fun queryStatus(request: ResourceRequest, callback: StatusCallback)

    fun resume(request: ResourceRequest, callback: ResumeCallback)

    fun fetchInfo(request: ResourceRequest, callback: ResultCallback<ResourceInfo>)

    fun fetchList(request: ResourceRequest, callback: ResultCallback<ResourceList>)

    fun cancel2(request: ResourceRequest, callback: DownloadCallback)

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
        private val mainHandlerLazy: Handler by lazy { AppHandler(Looper.getMainLooper()) }

        private fun resolveService(): IResourceDownloadService? {
            return serviceLazy
        }

        private fun reportUnavailable(callback: ResultCallback<*>) {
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
            mainHandlerLazy.post { callback.onError(error) }
        }

        override fun download(request: ResourceRequest, callback: DownloadCallback) {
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

        override fun prefetch(request: ResourceRequest, callback: PrefetchCallback) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.prefetch(request = request, callback = callback)
        }

        override fun queryStatus(request: ResourceRequest, callback: StatusCallback) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.queryStatus(request = request, callback = callback)
        }

        override fun resume(request: ResourceRequest, callback: ResumeCallback) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.resume(request = request, callback = callback)
        }

        override fun fetchInfo(request: ResourceRequest, callback: ResultCallback<ResourceInfo>) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.fetchInfo(request = request, callback = callback)
        }

        override fun fetchList(request: ResourceRequest, callback: ResultCallback<ResourceList>) {
            val service = resolveService()
            if (service == null) {
                reportUnavailable(callback)
                return
            }
            service.fetchList(request = request, callback = callback)
        }

        override fun cancel2(request: ResourceRequest, callback: DownloadCallback) {
            val service = resolveService()
            if (service == null) {
                // A missing implementation makes cancel2 a silent no-op: nothing is logged and the
                // callback receives no error.
                return
            }
            service.cancel2(request = request, callback = callback)
        }

    }
}
