/*
 * Persists the toolbar's translation target by storing only the language's code under one key in
 * the default key-value store.
 */
package translate

import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

object ToolbarPrefs {
    const val TRANSLATION_LANGUAGE = "toolbar_translation_language"

    fun saveTranslationLanguage(language: TranslationLanguage) =
        ImeKv.put(KvRepoStrategy.DEFAULT, TRANSLATION_LANGUAGE, language.code)
}
