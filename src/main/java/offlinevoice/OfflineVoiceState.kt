/*
 * The offline voice page's state: the model picked and the one enabled (pending), the phase of
 * its download with the bytes so far, the models' sizes, and why a download failed. version is
 * stamped by the view model and counts the downloads that started.
 */
package offlinevoice

import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceDownloadMode
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceModel
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoicePhase
import com.bytedance.android.input.speech.offline_model.api.OfflineModelFailure

data class OfflineVoiceState(
    val timestamp: Long = 0L,
    val version: Long = 0L,
    /** The page has its data: the enabled model and the sizes. */
    val active: Boolean = false,
    val multiModel: Boolean = true,
    val selected: OfflineVoiceModel = OfflineVoiceModel.BASIC,
    /** The enabled model. */
    val pending: OfflineVoiceModel? = null,
    val phase: OfflineVoicePhase = OfflineVoicePhase.IDLE,
    val mode: OfflineVoiceDownloadMode? = null,
    val downloaded: Long = 0L,
    val total: Long = 0L,
    val basicSize: Long? = null,
    val enhancedSize: Long? = null,
    val failure: OfflineModelFailure? = null,
    /** The enabled enhanced model did not pass the CPU check. */
    val showWarning: Boolean = false,
    val supportsEnhanced: Boolean = true,
    val started: Boolean = false,
) {
    val enabledModel: OfflineVoiceModel?
        get() = pending

    val revision: Long
        get() = version

    fun selectedModel(): OfflineVoiceModel = selected

    fun isBusy(): Boolean = phase in BUSY

    fun isAvailable(model: OfflineVoiceModel): Boolean = model != OfflineVoiceModel.ENHANCED || supportsEnhanced

    fun canSelect(model: OfflineVoiceModel): Boolean = active && isAvailable(model)

    /** Downloading waits for the page's data and the picked model's size. */
    fun isDownloadLocked(): Boolean = !active || (sizeOf(selected) ?: 0L) <= 0L

    /** The primary action acts in every phase but IDLE and the performance check. */
    fun canRetry(): Boolean = active && phase != OfflineVoicePhase.IDLE && phase != OfflineVoicePhase.CHECKING_PERFORMANCE

    /** The recommendation shows until a model is enabled. */
    fun isDownloadVisible(): Boolean = phase != OfflineVoicePhase.ENABLED

    fun progressPercent(): Int = if (total <= 0L) 0 else (downloaded * 100 / total).toInt().coerceIn(0, 100)

    fun sizeOf(model: OfflineVoiceModel): Long? = if (model == OfflineVoiceModel.BASIC) basicSize else enhancedSize

    /** What the page draws: bytes within the total, and a picked model that the device can use. */
    fun normalized(): OfflineVoiceState = copy(
        downloaded = if (total > 0L) downloaded.coerceIn(0L, total) else downloaded.coerceAtLeast(0L),
        selected = if (isAvailable(selected)) selected else OfflineVoiceModel.BASIC,
    )

    /** A state in a download phase has started. */
    fun resolved(): OfflineVoiceState = if (isBusy() && !started) copy(started = true) else this

    /** Whether a download is under way, which a start the user asked for waits to see. */
    fun flag(): Boolean = isBusy()

    private companion object {
        val BUSY = setOf(
            OfflineVoicePhase.WAITING_WIFI,
            OfflineVoicePhase.DOWNLOADING,
            OfflineVoicePhase.VERIFYING,
            OfflineVoicePhase.CHECKING_PERFORMANCE,
        )
    }
}
