/*
 * Drives the offline voice settings page against a local ModelServer serving a basic and an
 * enhanced model. The constructor stores the server URL, opens the settings activity, clicks into
 * the offline voice page, and waits until the download button shows a size in MB. The tests follow
 * the primary ImeTextProgressBar's text through downloading, retry and delete. They also check the
 * model file under filesDir, EnabledModelRegistry, and the terminal states reported by the
 * resource download service.
 */
package com.bytedance.android.input.fragment.settings

import android.view.View
import android.widget.TextView
import com.bytedance.android.doubaoime.R
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.android.input.download.resource.api.IResourceDownloadService
import com.bytedance.android.input.download.resource.api.ResourceDownloadState
import com.bytedance.android.input.download.resource.api.ResourceRequest
import com.bytedance.android.input.download.resource.server.ModelServer
import com.bytedance.android.input.popup.PopupManager
import com.bytedance.android.input.popup.WindowId
import com.bytedance.common_biz.ui.widget.ImeTextProgressBar
import java.io.File
import java.util.concurrent.TimeUnit
import ka.EnabledModelRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import resourceclient.ResourceDownloadListener
import resourceimpl.EpResourceClientFactory

@RunWith(RobolectricTestRunner::class)
class OfflineVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ModelServer().start()
    /**
     * 120,000 bytes in a repeating 0..12 pattern, which the page must label as 0.1 MB.
     */
    private val basic = ByteArray(120_000) { (it % 13).toByte() }
    private val activity: SettingsActivityNext

    init {
        server.models["acllmtest"] = ModelServer.Model("1", basic)
        server.models["ime_asr_enhanced"] = ModelServer.Model("2", ByteArray(400_000) { 3 })
        app.getSharedPreferences("ime_kv", 0).edit().putString(EpResourceClientFactory.BASE_URL_KEY, server.baseUrl).commit()
        activity = Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
        val entry = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, app.getString(R.string.offline_voice_title), View.FIND_VIEWS_WITH_TEXT) }
        entry.first().performClick()
        pumpUntil { text(R.id.offline_download_now).contains("MB") }
    }

    @After
    fun stop() = server.stop()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private val primary get() = view<ImeTextProgressBar>(R.id.offline_primary_action)

    /**
     * Runs up to 20 ms of main-looper work per round for up to 600 rounds, then asserts, so a
     * condition never met fails the test.
     */
    private fun pumpUntil(done: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * The path where the downloaded basic model must appear, with the version as the file name.
     */
    private val basicFile get() = File(app.filesDir, "models/acllmtest_0/1.bin")

    @Test
    fun theBasicModelDownloadsWithProgressEndsEnabledAndIsDeletedAfterConfirming() {
        assertEquals(View.VISIBLE, view<View>(R.id.offline_models).visibility)
        assertEquals("Download now (0.1 MB)", text(R.id.offline_download_now))
        // Slowed chunks keep the bar visibly between 1 and 99 percent before the download ends.
        server.delayPerChunkMs = 10
        view<View>(R.id.offline_download_now).performClick()
        pumpUntil { primary.text.startsWith("Downloading") && primary.progress in 1..99 }
        pumpUntil { primary.text == app.getString(R.string.asr_download_model_tip_delete) }
        assertEquals(basic.toList(), basicFile.readBytes().toList())
        // Finishing must also record this file as the enabled model and mark the basic row as
        // enabled.
        assertEquals(basicFile.path, EnabledModelRegistry.enabledRecord()?.path)
        assertEquals(View.VISIBLE, view<View>(R.id.offline_basic_row).findViewById<View>(R.id.offline_row_enabled).visibility)

        // With the model present, the primary button asks before deleting. Only the popup's
        // positive button removes the file and the enabled record and brings the download choices
        // back.
        primary.performClick()
        assertTrue(PopupManager.getInstance().isShowing(WindowId.OFFLINE_MODEL_DELETE_TIPS))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        pumpUntil { view<View>(R.id.offline_download_choices).visibility == View.VISIBLE }
        assertFalse(basicFile.exists())
        assertNull(EnabledModelRegistry.enabledRecord())
    }

    @Test
    fun aWrongMd5FailsWithRetryWhichSucceedsOnceTheServerIsRightAndADownloadCanBeCancelled() {
        // The advertisedMd5 override must leave the button offering retry, with the failure tip
        // shown.
        server.models["acllmtest"] = ModelServer.Model("1", basic, advertisedMd5 = "0".repeat(32))
        view<View>(R.id.offline_download_now).performClick()
        pumpUntil { primary.text == app.getString(R.string.asr_download_model_tip_retry) }
        assertEquals(app.getString(R.string.offline_voice_download_failed), text(R.id.offline_action_tip))
        server.models["acllmtest"] = ModelServer.Model("1", basic)
        // Retrying once the server serves the model without the override must succeed and leave
        // the file.
        primary.performClick()
        pumpUntil { primary.text == app.getString(R.string.asr_download_model_tip_delete) }
        assertTrue(basicFile.exists())

        server.delayPerChunkMs = 20
        val ended = mutableListOf<ResourceDownloadState>()
        // Collects only terminal states of the enhanced model, so the test can check that the
        // cancel ends in CANCELED alone.
        IResourceDownloadService.DEFAULT.addListener(ResourceRequest("ime_asr_enhanced"), ResourceDownloadListener { if (it.state.isTerminal()) ended.add(it.state) })
        view<View>(R.id.offline_enhanced_row).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(primary.text.startsWith("Downloading"))
        // Cancelled at once, before the download's task has come back.
        primary.performClick()
        // Waits until a terminal state has arrived and the button reads delete again. The enhanced
        // file must be absent, and the basic model must still be the enabled one.
        pumpUntil { ended.isNotEmpty() && primary.text == app.getString(R.string.asr_download_model_tip_delete) }
        assertEquals(listOf(ResourceDownloadState.CANCELED), ended)
        assertFalse(File(app.filesDir, "models/ime_asr_enhanced_0/2.bin").exists())
        assertEquals("acllmtest", EnabledModelRegistry.enabledRecord()?.model?.resourceName)
    }
}
