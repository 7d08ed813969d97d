package resourceclient

import resourcemodel.ResourceCallback
import resourcemodel.ResourceDownloadSnapshot
import resourcemodel.ResourceDownloadTask

/** Told each new snapshot of a resource's download. */
fun interface ResourceDownloadListener {
    fun onSnapshot(snapshot: ResourceDownloadSnapshot)
}

interface ResourceDownloadCallback : ResourceCallback<ResourceDownloadTask>

interface ResourceDeleteCallback : ResourceCallback<Unit>
