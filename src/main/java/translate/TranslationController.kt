/*
 * Translates the translation panel's source text, which the input view keeps, into the current
 * language: a blank source asks nothing, a newer request cancels the one in flight, and the result
 * goes to the session while its host is open; a failure goes to onError. Changing the language
 * saves it, tells the sink and the panel, and translates again.
 */
package translate

import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.input.keyboard.translation.TranslationError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TranslationController(
    private val scope: CoroutineScope,
    private val repository: TranslationRepository,
    private val onError: (TranslationError) -> Unit,
    private val languageSink: (String) -> Unit,
    initialLanguage: TranslationLanguage,
    private val saveLanguage: (TranslationLanguage) -> Unit,
    private val sessionHost: () -> Boolean,
    private val onLanguageChanged: () -> Unit,
    private val onTranslated: suspend (String) -> Unit,
) {
    var currentLanguage = initialLanguage
        private set

    var released = false

    private var job: Job? = null

    fun setLanguage(language: TranslationLanguage) {
        if (released || language == currentLanguage) return
        currentLanguage = language
        saveLanguage(language)
        languageSink(language.code)
        onLanguageChanged()
        translate()
    }

    fun translate() {
        if (released || !sessionHost()) return
        val text = ImeService.inputView?.translationSource.orEmpty()
        job?.cancel()
        if (text.isBlank()) return
        val target = currentLanguage.code
        job = scope.launch {
            repository.translate(text, target)
                .onSuccess { if (sessionHost()) onTranslated(it) }
                .onFailure { onError((it as? TranslationFailure)?.error ?: TranslationError.SERVICE) }
        }
    }

    fun release() {
        job?.cancel()
    }
}
