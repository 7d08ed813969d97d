/*
 * The keyboard's tooltips: one at a time, shown as a line over the input view's toolbar with the
 * request's icon and message, and "Retry" when it offers retry. It goes after its dismiss delay,
 * on dismiss, or when a newer one replaces it, and tells the request's listener each step.
 */
package tooltips

import android.view.Gravity
import android.widget.TextView
import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.R
import com.bytedance.common_biz.ui.tooltip.ImeTooltipCancelReason
import com.bytedance.common_biz.ui.tooltip.ImeTooltipClickTarget
import com.bytedance.common_biz.ui.tooltip.ImeTooltipSubmitResult
import ui.dp

object ImeTooltips {
    private var shown: Pair<ImeTooltipRequest, TextView>? = null

    /** The message of the tooltip shown now, if any. */
    val message: String?
        get() = shown?.first?.content?.message

    fun show(request: ImeTooltipRequest) {
        val host = ImeService.inputView
        if (host == null) {
            request.listener.onSubmitted(ImeTooltipSubmitResult.REJECTED)
            return
        }
        val replaced = shown != null
        shown?.let { close(ImeTooltipCancelReason.REPLACED) }
        val style = request.content.style
        val view = TextView(host.context).apply {
            text = request.content.message + if (request.options.retryable) "  " + context.getString(R.string.translation_retry) else ""
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = 6.dp
            setPadding(12.dp, 8.dp, 12.dp, 8.dp)
            setCompoundDrawablesRelativeWithIntrinsicBounds(request.content.iconRes, 0, 0, 0)
            setOnClickListener {
                if (request.options.retryable) request.listener.onClicked(ImeTooltipClickTarget.RETRY, style)
                if (shown?.first === request) close(ImeTooltipCancelReason.DISMISSED)
            }
        }
        shown = request to view
        host.addView(view, 0)
        request.listener.onSubmitted(if (replaced) ImeTooltipSubmitResult.REPLACED else ImeTooltipSubmitResult.ACCEPTED)
        request.listener.onShown(style)
        request.listener.onDisplayed(style, 0)
        view.postDelayed({
            if (shown?.first !== request) return@postDelayed
            hide()
            request.listener.onHidden(style)
            request.listener.onDismissed(style)
        }, request.options.timing.dismissDelayMillis)
    }

    /** Dismisses the tooltip shown now. */
    fun dismiss() {
        if (shown != null) close(ImeTooltipCancelReason.DISMISSED)
    }

    private fun close(reason: ImeTooltipCancelReason) {
        val request = hide() ?: return
        request.listener.onCancelled(request.content.style, reason)
    }

    private fun hide(): ImeTooltipRequest? {
        val (request, view) = shown ?: return null
        shown = null
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        return request
    }
}
