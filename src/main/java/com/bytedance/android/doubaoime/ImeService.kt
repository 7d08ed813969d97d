/*
 * The input method: creates the input view, follows the editor and writes the keys' text into it.
 */
package com.bytedance.android.doubaoime

import android.inputmethodservice.InputMethodService
import android.view.View

class ImeService : InputMethodService() {

    override fun onCreate() {
        super.onCreate()
        KeyboardJni.service = this
    }

    override fun onCreateInputView(): View = InputView(this, this).also { inputView = it }

    /** A key of the input view was pressed: its text goes into the editor. */
    fun onKey(text: String) {
        currentInputConnection?.commitText(text, 1)
    }

    override fun onDestroy() {
        if (KeyboardJni.service === this) KeyboardJni.service = null
        inputView = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var inputView: InputView? = null
    }
}
