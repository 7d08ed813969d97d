package offlinevoice

import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceDownloadMode
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModel

/** What the offline voice page asks its download task to do. */
sealed class OfflineVoiceAction {
    data class StartDownload(val model: OfflineVoiceModel, val mode: OfflineVoiceDownloadMode) : OfflineVoiceAction()

    /** The picked model has no size yet: its metadata is asked for again. */
    data class SelectFailed(val model: OfflineVoiceModel) : OfflineVoiceAction()

    data class ReplaceModel(val model: OfflineVoiceModel) : OfflineVoiceAction()

    data class CancelDownload(val model: OfflineVoiceModel) : OfflineVoiceAction()

    data class RetryDownload(val model: OfflineVoiceModel) : OfflineVoiceAction()

    data class DeleteModel(val model: OfflineModel) : OfflineVoiceAction()
}
