/*
 * Wraps an acquisition of the shared model file as an IOfflineAsrModelHandle.ModelResource,
 * passing its open state, path and close straight through, with the enabled-model record carried
 * alongside.
 */
package com.bytedance.android.input.speech.offline_model.impl

import com.bytedance.android.input.common.asr.api.IOfflineAsrModelHandle
import com.bytedance.android.input.speech.offline_model.storage.EnabledModelRecord
import t6.SharedModelAcquirer

/** A use of the enabled model's file, open until closed. */
internal class AcquiredModel(
    private val acquisition: SharedModelAcquirer.Acquisition,
    val record: EnabledModelRecord?,
) : IOfflineAsrModelHandle.ModelResource {
    override fun isOpen(): Boolean = acquisition.isOpen

    override fun getPath(): String = acquisition.path

    override fun close() = acquisition.close()
}
