/*
 * The offline voice page's smaller parts: the delete popup's two actions, the link in the
 * wait-for-Wi-Fi tip, and the listeners of the recommendation's expand animation and of the
 * progress button's fade once a download completes.
 */
package offlinevoice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.text.style.ClickableSpan
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceDownloadMode
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceFragment
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceModel
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoicePage
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceViewModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import logging.ModelLogger

/** Confirmed: the enabled model is deleted. */
class DeleteConfirmAction(private val model: OfflineModel, private val fragment: OfflineVoiceFragment) : () -> Unit {
    override fun invoke() {
        fragment.dismissDeleteTips()
        ViewModelProvider(fragment)[OfflineVoiceViewModel::class.java].send(OfflineVoiceAction.DeleteModel(model))
    }
}

/** Cancelled: the popup closes and [pending] stays enabled. */
class DeleteCancelAction(
    private val model: OfflineModel,
    private val fragment: OfflineVoiceFragment,
    private val pending: OfflineVoiceModel,
) : () -> Unit {
    override fun invoke() {
        fragment.dismissDeleteTips()
        ModelLogger.log("event = delete_dialog_cancel, model = $model, pending = $pending")
    }
}

/** "Download now" in the wait-for-Wi-Fi tip. */
internal class DownloadLinkSpan(private val page: OfflineVoicePage) : ClickableSpan() {
    override fun onClick(widget: View) {
        page.listener?.onDownloadModeChanged(OfflineVoiceDownloadMode.NOW)
    }
}

/** Moves the recommendation's height, bottom margin and alpha along with the animation. */
internal class ExpandUpdateListener(
    private val page: OfflineVoicePage,
    private val fromHeight: Int,
    private val toHeight: Int,
    private val fromBottom: Int,
    private val toBottom: Int,
    private val fromAlpha: Float,
    private val toAlpha: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedValue as Float
        page.containerParams().apply {
            height = fromHeight + ((toHeight - fromHeight) * fraction).toInt()
            bottomMargin = fromBottom + ((toBottom - fromBottom) * fraction).toInt()
            page.recommendation.layoutParams = this
        }
        page.recommendation.alpha = fromAlpha + (toAlpha - fromAlpha) * fraction
    }
}

/** At the end the recommendation takes its final, unanimated state. */
internal class ExpandListener(private val page: OfflineVoicePage, private val expanded: Boolean) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (page.animator === animation) page.animator = null
        page.applyExpanded(expanded)
    }
}

/** Fills the progress from where it stood to full while the button fades. */
internal class ProgressUpdateListener(private val oldProgress: Int, private val page: OfflineVoicePage) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedFraction
        page.primaryAction.setProgress(oldProgress + ((100 - oldProgress) * fraction).toInt())
        page.primaryAction.alpha = 1f - fraction
    }
}

/** After the fade the button offers to delete the model. */
internal class ProgressEndListener(private val page: OfflineVoicePage) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        page.fadeAnimator = null
        page.primaryAction.alpha = 1f
        page.showDeleteAction()
    }
}
