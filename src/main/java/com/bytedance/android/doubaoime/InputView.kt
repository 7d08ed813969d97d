/*
 * The input view that ImeService creates: the keyboard's keys inside inputViewRoot, which turns to
 * panel mode while a panel covers them, and the internal editor connection that a panel's own
 * text field takes the keys through.
 */
package com.bytedance.android.doubaoime

import android.content.Context
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.LinearLayout

class InputView(context: Context, private val service: ImeService) : LinearLayout(context) {

    class InputViewRoot(context: Context) : LinearLayout(context) {
        var isPanelMode = false
    }

    val inputViewRoot = InputViewRoot(context).apply { orientation = VERTICAL }

    var internalEditorIC: InputConnection? = null

    init {
        orientation = VERTICAL
        for (row in ROWS) {
            val line = LinearLayout(context)
            for (key in row) {
                line.addView(Button(context).apply {
                    text = key
                    setOnClickListener { service.onKey(key) }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            inputViewRoot.addView(line)
        }
        addView(inputViewRoot)
    }

    fun hasOpenPanel(): Boolean = inputViewRoot.isPanelMode

    companion object {
        const val SPACE = " "
        private val ROWS = listOf(
            "qwertyuiop".map { it.toString() },
            "asdfghjkl".map { it.toString() },
            "zxcvbnm".map { it.toString() } + SPACE,
        )
    }
}
