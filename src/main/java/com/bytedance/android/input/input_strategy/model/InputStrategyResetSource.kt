package com.bytedance.android.input.input_strategy.model

/** Why a strategy is reset. */
enum class InputStrategyResetSource {
    /** The user moved to another input box of the same app. */
    INPUT_BOX_SWITCH,
}
