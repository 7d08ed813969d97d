package translate

/**
 * Fetches translations and keeps the last one, so that a settle with the same text and language
 * (a cursor move) asks the server nothing.
 */
class TranslationRepository(private val fetch: suspend (String, String) -> Result<String>) {
    private var last: Triple<String, String, String>? = null

    suspend fun translate(text: String, target: String): Result<String> {
        last?.let { (lastText, lastTarget, translation) ->
            if (lastText == text && lastTarget == target) return Result.success(translation)
        }
        return fetch(text, target).onSuccess { last = Triple(text, target, it) }
    }
}
