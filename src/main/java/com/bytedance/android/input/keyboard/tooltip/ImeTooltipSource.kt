package com.bytedance.android.input.keyboard.tooltip

/** Who asked for a tooltip. */
enum class ImeTooltipSource { TRANSLATION_ERROR }
