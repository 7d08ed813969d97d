/*
 * One tooltip for ImeTooltips to show; ImeTooltips compares requests by identity, so a replaced
 * request's delayed hide does nothing.
 */
package tooltips

import com.bytedance.android.input.keyboard.tooltip.ImeTooltipSource
import com.bytedance.common_biz.ui.tooltip.ImeTooltipContent
import com.bytedance.common_biz.ui.tooltip.ImeTooltipListener
import com.bytedance.common_biz.ui.tooltip.ImeTooltipOptions

class ImeTooltipRequest(
    val source: ImeTooltipSource,
    val content: ImeTooltipContent,
    val options: ImeTooltipOptions,
    val listener: ImeTooltipListener,
)
