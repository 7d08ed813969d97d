package config

import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.input.keyboard.reporter.PhrasePanel

/** What the keyboard shows now. */
object KeyboardConfig {
    val isShowCommonPhrase: Boolean
        get() = ImeService.inputView?.panel is PhrasePanel
}
