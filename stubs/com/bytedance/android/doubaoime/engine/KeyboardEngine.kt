/*
 * Stand-in for the keyboard's native engine, which is not rebuilt: it keeps the letters typed so
 * far as the composing text, offers them back as the first candidate, followed by the learned words
 * that begin with them, and learns each committed word into the user dictionary.
 */
package com.bytedance.android.doubaoime.engine

class KeyboardEngine {
    private val composing = StringBuilder()

    /** The words the user committed, in the order first committed. */
    val userWords: MutableSet<String> = LinkedHashSet()

    val composingText: String
        get() = composing.toString()

    fun type(letters: String) {
        composing.append(letters)
    }

    fun candidates(): List<String> = if (composing.isEmpty()) {
        emptyList()
    } else {
        (listOf(composingText) + userWords.filter { it.startsWith(composingText) }).distinct()
    }

    /** The characters for [pinyin]: the stand-in gives the letters back. */
    fun convert(pinyin: String): String = pinyin

    /** Commits [word] (the composing text by default), learns it and clears the composing text. */
    @Synchronized
    fun commit(word: String = composingText): String {
        composing.setLength(0)
        if (word.isNotBlank()) userWords.add(word)
        return word
    }
}
