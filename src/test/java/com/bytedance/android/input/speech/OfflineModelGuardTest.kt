/*
 * Registers a model file as the enabled offline ASR model, then starts and cancels a recognition.
 * The test checks that the guard refused the model: the audio library stays unloaded, and the
 * rejection is logged under OfflineModel, OfflineGuard and the app-log tag. The offline model
 * handle must also report no model file and not running.
 */
package com.bytedance.android.input.speech

import android.content.Context
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.common.asr.api.IOfflineAsrModelHandle
import com.bytedance.android.input.common.asr.sdkImpl.guard.OfflineModelGuard
import java.io.File
import ka.EnabledModelRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OfflineModelGuardTest {
    @Test
    fun loadingTheEnabledModelIsRefusedByTheGuardAndReported() {
        val app = RuntimeEnvironment.getApplication()
        val model = File(app.filesDir, "asr_model.bin").apply { writeText("model") }
        // The registry entry is a JSON object whose path names the file written just above.
        app.getSharedPreferences(KvRepoStrategy.DEFAULT_MULTI_PROCESS.fileName, Context.MODE_PRIVATE).edit()
            .putString(EnabledModelRegistry.KEY, "{\"path\":\"${model.path}\"}").commit()

        // Starting recognition makes the load attempt that the guard refuses, and cancel ends the
        // session before the asserts run.
        AsrManager.startRecognition("tool")
        AsrManager.cancel("test")

        assertFalse(OfflineModelGuard.audioLibLoaded)
        assertTrue(ShadowLog.getLogsForTag("OfflineModel").any { it.msg.startsWith("event = model_guard_rejected") })
        assertTrue(ShadowLog.getLogsForTag("OfflineGuard").any { it.msg.startsWith("offline model guard violation") })
        assertTrue(ShadowLog.getLogsForTag(IAppLog.TAG).any { it.msg.startsWith("asr_offline_model_guard_violation") })
        assertNull(IOfflineAsrModelHandle.getModelFile())
        assertFalse(IOfflineAsrModelHandle.isRunning())
    }
}
