package com.bytedance.android.input.input_strategy.i

/** What a strategy makes of a selection update: SUPPRESS keeps it from the keyboard. */
enum class SelectionUpdateDecision {
    CONTINUE,
    SUPPRESS,
}
