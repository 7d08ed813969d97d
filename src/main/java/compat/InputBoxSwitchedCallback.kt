package compat

import com.bytedance.android.doubaoime.ImeDispatchers

/** Tells the dispatchers that the user moved to another input box. */
class InputBoxSwitchedCallback(private val dispatchers: ImeDispatchers) : () -> Unit {
    override fun invoke() = dispatchers.onInputBoxSwitched()
}
