package editor

import android.view.inputmethod.EditorInfo
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.input.speech.view.EditorViewInfo

/** The editor of the running input method, read from its EditorInfo. */
class EditorViewInfoHolder : EditorViewInfo {
    /** The enter action of the current editor; IME_FLAG_NO_ENTER_ACTION leaves it unspecified. */
    fun currentActionType(): Int {
        val info = KeyboardJni.getService()?.currentInputEditorInfo ?: return 0
        if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return 0
        return info.imeOptions and EditorInfo.IME_MASK_ACTION
    }

    override fun actionType(): Int = currentActionType()

    companion object {
        @JvmStatic
        var instance: EditorViewInfo? = null
    }
}
