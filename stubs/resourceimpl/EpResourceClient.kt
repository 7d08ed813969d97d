/*
 * Stand-in for the effect platform SDK's resource client, which cannot be had. It asks the model
 * server for a resource's metadata through the app's NetworkClient (GET
 * {base}/model/api/model?name=..&business_id=..), downloads the first url into a partial file that
 * a later task resumes with a Range request, checks the md5 and keeps the file in the resource's
 * directory. A checkpoint file records a partial download; cancel deletes the partial file, pause
 * keeps it.
 */
package resourceimpl

import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.download.resource.impl.init.EffectPlatformNetwork
import com.ss.ugc.effectplatform.algorithm.download.ResourceDownloadInfo
import com.ss.ugc.effectplatform.algorithm.download.ResourceDownloadState
import com.ss.ugc.effectplatform.algorithm.download.ResourceRequest
import com.ss.ugc.effectplatform.model.algorithm.FetchModelType
import ht0.i_2
import ht0.q
import ht0.r_2
import ht0.s_2
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import network.NetworkClient
import network.Request
import network.ResponseStream
import org.json.JSONObject

class EpResourceClient(private val network: NetworkClient, private val baseUrl: () -> String, private val root: () -> File) {
    class Checkpoint(val info: ResourceDownloadInfo, val downloadedBytes: Long, val updatedAt: Long)

    class Prepared(val info: ResourceDownloadInfo, val downloadedBytes: Long)

    private val listeners = ConcurrentHashMap<ResourceRequest, CopyOnWriteArrayList<i_2>>()
    private val tasks = ConcurrentHashMap<ResourceRequest, Task>()
    private val taskCount = AtomicInteger()

    private fun dir(request: ResourceRequest) = File(root(), "${request.name}_${request.businessId}")

    private fun checkpointFile(request: ResourceRequest) = File(dir(request), "checkpoint.json")

    private fun partFile(info: ResourceDownloadInfo) = File(dir(info.request), "${info.version}.part")

    private fun finalFile(info: ResourceDownloadInfo) = File(dir(info.request), "${info.version}.bin")

    fun requestInfo(request: ResourceRequest, callback: (Result<ResourceDownloadInfo>) -> Unit) {
        callback(runCatching {
            val url = "${baseUrl()}/model/api/model?name=${URLEncoder.encode(request.name, "UTF-8")}&business_id=${request.businessId}"
            val response = network.execute(Request(url))
            val text = response.body.readAll().toString(Charsets.UTF_8)
            if (response.statusCode !in 200..299) throw s_2("metadata request failed", response.statusCode, 0, null)
            parseInfo(text, request.businessId)
        })
    }

    private fun parseInfo(text: String, businessId: Int): ResourceDownloadInfo {
        val json = JSONObject(text)
        val urls = json.getJSONArray("urls").let { array -> List(array.length()) { array.getString(it) } }
        return ResourceDownloadInfo(
            businessId, json.getString("name"), json.getString("version"), json.getString("md5"),
            FetchModelType.FILE, json.getLong("size"), urls, text, 0, "model_server", 0, text,
        )
    }

    fun queryLocalResource(request: ResourceRequest): Result<File?> =
        runCatching { dir(request).listFiles { file -> file.name.endsWith(".bin") }?.firstOrNull() }

    fun readCheckpoint(request: ResourceRequest): Result<Checkpoint?> = runCatching {
        val file = checkpointFile(request)
        if (!file.exists()) return@runCatching null
        val json = JSONObject(file.readText())
        val info = parseInfo(json.getString("info"), request.businessId)
        Checkpoint(info, partFile(info).length(), json.getLong("updated_at"))
    }

    fun deleteResource(request: ResourceRequest): Result<Unit> = runCatching {
        if (tasks[request]?.active == true) throw ResourceFileInUseException("${request.name} is downloading")
        dir(request).deleteRecursively()
    }

    fun prepare(info: ResourceDownloadInfo): Result<Prepared> = runCatching {
        dir(info.request).mkdirs()
        checkpointFile(info.request).writeText(JSONObject().put("info", info.resourceInfoJson).put("updated_at", System.currentTimeMillis()).toString())
        Prepared(info, partFile(info).length())
    }

    fun addTaskListener(request: ResourceRequest, listener: i_2) {
        listeners.getOrPut(request) { CopyOnWriteArrayList() }.add(listener)
    }

    /** The running task of the same version is handed back; another version's running task refuses. */
    @Synchronized
    fun startDownload(info: ResourceDownloadInfo): r_2 {
        val current = tasks[info.request]
        if (current != null && current.active) {
            check(current.info.version == info.version) { "another version of ${info.request.name} is downloading" }
            return current
        }
        return Task(info, "${info.request.name}-${taskCount.incrementAndGet()}").also {
            tasks[info.request] = it
            it.c()
        }
    }

    fun clearCheckpoint(info: ResourceDownloadInfo) {
        checkpointFile(info.request).delete()
    }

    private fun ResponseStream.readAll(): ByteArray = try {
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = read(buffer, buffer.size)
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        out.toByteArray()
    } finally {
        close()
    }

    private inner class Task(val info: ResourceDownloadInfo, id: String) : r_2(id) {
        @Volatile
        private var snapshot = q(id, ResourceDownloadState.QUEUED, 0, info.downloadSizeBytes, 0, false, null, 0, System.currentTimeMillis())

        @Volatile
        private var stop: ResourceDownloadState? = null

        @Volatile
        private var thread: Thread? = null

        val active: Boolean
            get() = snapshot.c_3 !in setOf(ResourceDownloadState.SUCCEEDED, ResourceDownloadState.FAILED, ResourceDownloadState.CANCELED)

        override fun a(): q = snapshot

        private fun update(state: ResourceDownloadState, bytes: Long = snapshot.d, fromCache: Boolean = false, error: Exception? = null) {
            snapshot = q(a, state, bytes, info.downloadSizeBytes, snapshot.f, fromCache, finalFile(info).path, if (error == null) 0 else 1, System.currentTimeMillis())
            for (listener in listeners[info.request].orEmpty()) {
                when (state) {
                    ResourceDownloadState.QUEUED -> listener.c(snapshot)
                    ResourceDownloadState.DOWNLOADING, ResourceDownloadState.VERIFYING -> listener.a(snapshot)
                    ResourceDownloadState.PAUSED -> listener.d(snapshot)
                    ResourceDownloadState.SUCCEEDED -> listener.f(snapshot)
                    ResourceDownloadState.FAILED -> listener.b(snapshot, error)
                    ResourceDownloadState.CANCELED -> listener.e(snapshot)
                }
            }
        }

        /** Starts, or resumes a paused task. */
        @Synchronized
        override fun c(): Boolean {
            if (thread != null || !active) return false
            stop = null
            snapshot = q(a, snapshot.c_3, snapshot.d, snapshot.e, snapshot.f + 1, false, null, 0, snapshot.j)
            thread = Thread({ run() }, "model-download").also { it.start() }
            return true
        }

        @Synchronized
        override fun cancel(): Boolean {
            if (!active) return false
            if (thread == null) finishCancel() else stop = ResourceDownloadState.CANCELED
            return true
        }

        @Synchronized
        override fun pause(): Boolean {
            if (thread == null || !active) return false
            stop = ResourceDownloadState.PAUSED
            return true
        }

        private fun finishCancel() {
            partFile(info).delete()
            clearCheckpoint(info)
            update(ResourceDownloadState.CANCELED, 0)
        }

        private fun run() {
            try {
                update(ResourceDownloadState.QUEUED)
                val target = finalFile(info)
                if (target.exists() && md5(target) == info.md5) {
                    update(ResourceDownloadState.SUCCEEDED, target.length(), fromCache = true)
                    return
                }
                val part = partFile(info).apply { parentFile?.mkdirs() }
                val offset = part.length()
                val response = network.execute(Request(info.urls.first(), headers = if (offset > 0) mapOf("Range" to "bytes=$offset-") else null))
                if (response.statusCode !in 200..299) {
                    response.body.close()
                    throw s_2("download failed", response.statusCode, 0, null)
                }
                // A server that ignores the range sends the whole file again.
                var bytes = if (response.statusCode == 206) offset else 0L
                FileOutputStream(part, response.statusCode == 206).use { out ->
                    val buffer = ByteArray(8192)
                    try {
                        while (stop == null) {
                            val n = response.body.read(buffer, buffer.size)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            bytes += n
                            update(ResourceDownloadState.DOWNLOADING, bytes)
                        }
                    } finally {
                        response.body.close()
                    }
                }
                when (stop) {
                    ResourceDownloadState.CANCELED -> return finishCancel()
                    ResourceDownloadState.PAUSED -> return update(ResourceDownloadState.PAUSED, bytes)
                    else -> Unit
                }
                update(ResourceDownloadState.VERIFYING, bytes)
                if (md5(part) != info.md5) {
                    part.delete()
                    throw s_2("md5 mismatch", response.statusCode, 0, java.io.IOException("md5 of ${info.request.name} does not match"))
                }
                check(part.renameTo(target)) { "cannot keep ${target.name}" }
                update(ResourceDownloadState.SUCCEEDED, bytes)
            } catch (e: Exception) {
                update(ResourceDownloadState.FAILED, error = e)
            } finally {
                thread = null
            }
        }
    }

    private fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}

/**
 * Builds the client over the app's network, against the model server that the setting
 * model_base_url names when each request is made.
 */
object EpResourceClientFactory {
    const val BASE_URL_KEY = "model_base_url"

    fun createClient(): EpResourceClient = EpResourceClient(
        EffectPlatformNetwork(),
        { ImeKv.get(KvRepoStrategy.DEFAULT, BASE_URL_KEY, "") },
        { File(IAppGlobals.context.filesDir, "models") },
    )
}
