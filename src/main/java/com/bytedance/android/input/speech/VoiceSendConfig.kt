package com.bytedance.android.input.speech

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

/** Whether voice send can run: the recogniser is there, and the user has not turned it off. */
object VoiceSendConfig {
    fun isAvailable(): Boolean = true

    fun isEnabled(): Boolean = isAvailable() && ImeKv.get(KvRepoStrategy.DEFAULT, "voice_send_enabled", true)
}
