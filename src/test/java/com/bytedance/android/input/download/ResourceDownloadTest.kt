/*
 * Drives the registered resource download service against a local ModelServer, whose base URL goes
 * into the "ime_kv" preferences when the test object is built. await turns each callback-style
 * call into a blocking result by polling and running main-looper work. A bound listener collects
 * progress snapshots, and waitFor waits on the latest one's state. The tests cover an MD5-checked
 * download with delete, listener removal, an MD5 override with retry, pause and resume from the
 * partial file, cancellation, and a model the server lacks.
 */
package com.bytedance.android.input.download

import com.bytedance.android.input.download.resource.api.DownloadError
import com.bytedance.android.input.download.resource.api.IResourceDownloadService
import com.bytedance.android.input.download.resource.api.ResourceDownloadState
import com.bytedance.android.input.download.resource.api.ResourceRequest
import com.bytedance.android.input.download.resource.server.ModelServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import resourceclient.ResourceDeleteCallback
import resourceclient.ResourceDownloadCallback
import resourceclient.ResourceDownloadListener
import resourcemodel.ResourceDownloadSnapshot
import resourcemodel.ResourceDownloadTask
import resourcequery.LocalResourceCallback
import resourceimpl.EpResourceClientFactory
import services.SafeServiceManager

@RunWith(RobolectricTestRunner::class)
class ResourceDownloadTest {
    /**
     * The server starts at construction so that baseUrl is ready for the init block. Each test
     * gets its own server, which stop() shuts down.
     */
    private val server = ModelServer().apply { start() }
    private val service = SafeServiceManager.get(IResourceDownloadService::class.java)!!
    /**
     * Holds every snapshot from listeners this test bound, in arrival order; waitFor reads only
     * the last one.
     */
    private val snapshots = mutableListOf<ResourceDownloadSnapshot>()

    init {
        RuntimeEnvironment.getApplication().getSharedPreferences("ime_kv", 0).edit()
            .putString(EpResourceClientFactory.BASE_URL_KEY, server.baseUrl).commit()
    }

    @After
    fun stop() = server.stop()

    /**
     * Gives block a completion function that stores the value-and-error pair, then polls up to 500
     * times, sleeping 10 ms and idling the main looper each round. If nothing arrives in that
     * window, the final !! throws.
     */
    private fun <T> await(block: ((T?, DownloadError?) -> Unit) -> Unit): Pair<T?, DownloadError?> {
        var result: Pair<T?, DownloadError?>? = null
        block { value, error -> result = value to error }
        repeat(500) { if (result == null) Thread.sleep(10).also { ShadowLooper.idleMainLooper() } }
        return result!!
    }

    /**
     * With bind set, the snapshot listener is added before download starts. The returned pair
     * holds either the task or the error.
     */
    private fun download(request: ResourceRequest, bind: Boolean = true) = await<ResourceDownloadTask> { done ->
        if (bind) service.addListener(request, ResourceDownloadListener { snapshots.add(it) })
        service.download(request, object : ResourceDownloadCallback {
            override fun onSuccess(value: ResourceDownloadTask) = done(value, null)
            override fun onFailure(error: DownloadError) = done(null, error)
        })
    }

    /**
     * Returns as soon as the latest snapshot has the wanted state. After about 500 rounds it
     * asserts, so a timeout fails showing the last state seen.
     */
    private fun waitFor(state: ResourceDownloadState) {
        repeat(500) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (snapshots.lastOrNull()?.state == state) return
            Thread.sleep(10)
        }
        assertEquals(state, snapshots.lastOrNull()?.state)
    }

    /**
     * Keeps only the value half, so both "no local copy" and a query failure come back as null.
     */
    private fun localFile(request: ResourceRequest) = await<File> { done ->
        service.queryLocalResource(request, object : LocalResourceCallback {
            override fun onSuccess(value: File?) = done(value, null)
            override fun onFailure(error: DownloadError) = done(null, error)
        })
    }.first

    @Test
    fun aModelDownloadsWithItsMd5CheckedAndDeleteRemovesIt() {
        // Uses a repeating 0..250 byte pattern, so a chunk written at the wrong offset changes the
        // content compared below.
        val bytes = ByteArray(50_000) { (it % 251).toByte() }
        server.models["basic"] = ModelServer.Model("1", bytes)
        val request = ResourceRequest("basic")
        download(request)
        waitFor(ResourceDownloadState.SUCCEEDED)
        // At least one DOWNLOADING snapshot must show partial progress, strictly between 0 and the
        // full 50,000 bytes.
        assertTrue(snapshots.any { it.state == ResourceDownloadState.DOWNLOADING && it.downloadedBytes in 1 until bytes.size })
        assertEquals(bytes.toList(), localFile(request)!!.readBytes().toList())

        val (_, error) = await<Unit> { done ->
            service.delete(request, object : ResourceDeleteCallback {
                override fun onSuccess(value: Unit) = done(value, null)
                override fun onFailure(error: DownloadError) = done(null, error)
            })
        }
        assertNull(error)
        assertNull(localFile(request))
    }

    @Test
    fun aListenerStillBoundWhenAnotherIsRemovedGetsTheDownloadsSnapshots() {
        server.models["shared"] = ModelServer.Model("1", ByteArray(10_000) { 5 })
        val request = ResourceRequest("shared")
        val other = ResourceDownloadListener { }
        service.addListener(request, ResourceDownloadListener { snapshots.add(it) })
        service.addListener(request, other)
        service.removeListener(request, other)
        // bind = false adds no listener here, so SUCCEEDED can only come through the first
        // listener, which must survive removing the other.
        download(request, bind = false)
        waitFor(ResourceDownloadState.SUCCEEDED)
    }

    @Test
    fun aWrongMd5FailsAndARetryOnceTheServerIsRightSucceeds() {
        val bytes = ByteArray(20_000) { 7 }
        server.models["enhanced"] = ModelServer.Model("2", bytes, advertisedMd5 = "0".repeat(32))
        val request = ResourceRequest("enhanced")
        download(request)
        waitFor(ResourceDownloadState.FAILED)
        // The advertisedMd5 override must end the download as DOWNLOAD_FAILED and leave no local
        // file.
        assertEquals(DownloadError.Code.DOWNLOAD_FAILED, snapshots.last().failure?.code)
        assertNull(localFile(request))

        // Serves the same version without the override, so a second download of the same request
        // must succeed.
        server.models["enhanced"] = ModelServer.Model("2", bytes)
        download(request)
        waitFor(ResourceDownloadState.SUCCEEDED)
        assertEquals(bytes.size.toLong(), localFile(request)!!.length())
    }

    @Test
    fun aPausedDownloadResumesFromItsPartialFile() {
        val bytes = ByteArray(300_000) { (it % 97).toByte() }
        server.models["basic"] = ModelServer.Model("1", bytes)
        // Delays each chunk by 20 ms so the pause lands mid-download; the delay goes back to 0
        // before resuming.
        server.delayPerChunkMs = 20
        val request = ResourceRequest("basic")
        val task = download(request).first!!
        waitFor(ResourceDownloadState.DOWNLOADING)
        assertTrue(task.pause())
        waitFor(ResourceDownloadState.PAUSED)
        val paused = snapshots.last().downloadedBytes
        assertTrue(paused in 1 until bytes.size)
        server.delayPerChunkMs = 0
        assertTrue(task.resume())
        waitFor(ResourceDownloadState.SUCCEEDED)
        // No later attempt may report DOWNLOADING at or below the paused byte count, which would
        // mean it restarted from zero instead of from the partial file.
        assertTrue(snapshots.none { it.state == ResourceDownloadState.DOWNLOADING && it.downloadedBytes in 1..paused && it.attempt > 1 })
        assertEquals(bytes.toList(), localFile(request)!!.readBytes().toList())
    }

    @Test
    fun aRunningDownloadCanBeCancelledAndAMissingModelFailsItsMetadata() {
        server.models["basic"] = ModelServer.Model("1", ByteArray(400_000) { 1 })
        server.delayPerChunkMs = 5
        val request = ResourceRequest("basic")
        val task = download(request).first!!
        waitFor(ResourceDownloadState.DOWNLOADING)
        assertTrue(task.cancel())
        waitFor(ResourceDownloadState.CANCELED)
        assertNull(localFile(request))
        // A canceled task cannot be resumed.
        assertFalse(task.resume())

        // No model named "missing" is served, so the download callback must report
        // METADATA_FAILED.
        val (_, error) = download(ResourceRequest("missing"))
        assertEquals(DownloadError.Code.METADATA_FAILED, error?.code)
    }
}
