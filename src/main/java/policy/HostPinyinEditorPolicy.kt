package policy

import android.view.inputmethod.EditorInfo
import com.bytedance.android.input.basic.settings.api.HostPinyinSettings

/** Whether host pinyin is on for an editor: its app is in the enabled hosts and allowed. */
class HostPinyinEditorPolicy : (EditorInfo) -> Boolean {
    override fun invoke(info: EditorInfo): Boolean = HostPinyinSettings.isPinyinEnabledForHost(info.packageName)
}
