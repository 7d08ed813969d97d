package com.bytedance.android.doubaoime

import com.bytedance.android.input.input_strategy.model.InputStrategyResetSource

/** Hands the input method's events on to the parts of the running service. */
object ImeDispatchers {
    /** Another input box of the same app: the host pinyin round starts over. */
    fun onInputBoxSwitched() {
        KeyboardJni.getService()?.hostPinyin?.reset(InputStrategyResetSource.INPUT_BOX_SWITCH)
    }
}
