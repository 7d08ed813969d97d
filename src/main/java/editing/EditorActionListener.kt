package editing

import android.view.KeyEvent
import android.widget.TextView
import com.bytedance.android.input.keyboard.internaleditor.InternalEditorEditText

/** Hands the field's editor action to the editor's onEditorAction, as handled. */
class EditorActionListener(private val editor: InternalEditorEditText) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        editor.onEditorAction?.invoke()
        return true
    }
}
