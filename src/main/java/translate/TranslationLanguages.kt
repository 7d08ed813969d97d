package translate

/** A target language: its code for the server and the name the panel shows. */
data class TranslationLanguage(val code: String, val displayName: String)

object TranslationLanguages {
    /** "auto" lets the server choose: Chinese text into English, other text into Chinese. */
    val DEFAULT_LANGUAGE = TranslationLanguage("auto", "Auto")

    val LANGUAGES = listOf(
        DEFAULT_LANGUAGE,
        TranslationLanguage("zh", "Chinese"),
        TranslationLanguage("en", "English"),
        TranslationLanguage("ja", "Japanese"),
        TranslationLanguage("ko", "Korean"),
        TranslationLanguage("fr", "French"),
        TranslationLanguage("de", "German"),
        TranslationLanguage("es", "Spanish"),
    )
}
