/*
 * What a keyboard tooltip shows and how it tells its owner what became of it.
 */
package com.bytedance.common_biz.ui.tooltip

import androidx.annotation.DrawableRes

enum class ImeTooltipStyle { ICON_TEXT }

/** Why a tooltip went before its time: the user or its owner dismissed it, or a newer one replaced it. */
enum class ImeTooltipCancelReason { DISMISSED, REPLACED }

enum class ImeTooltipClickTarget { RETRY }

/** What became of a request: shown, shown in place of another, or not shown. */
enum class ImeTooltipSubmitResult { ACCEPTED, REPLACED, REJECTED }

class ImeTooltipContent(val style: ImeTooltipStyle, val message: String, @DrawableRes val iconRes: Int)

class ImeTooltipTiming(val dismissDelayMillis: Long)

/** [retryable] offers retry on the tooltip; [enterAction] would run the editor's action on a tap. */
class ImeTooltipOptions(val timing: ImeTooltipTiming, val retryable: Boolean, val enterAction: Boolean)

interface ImeTooltipListener {
    fun onDisplayed(style: ImeTooltipStyle, position: Int)
    fun onCancelled(style: ImeTooltipStyle, reason: ImeTooltipCancelReason)
    fun onClicked(target: ImeTooltipClickTarget, style: ImeTooltipStyle)
    fun onDismissed(style: ImeTooltipStyle)
    fun onSubmitted(result: ImeTooltipSubmitResult)
    fun onShown(style: ImeTooltipStyle)
    fun onHidden(style: ImeTooltipStyle)
    fun onUpdated(style: ImeTooltipStyle)
}
