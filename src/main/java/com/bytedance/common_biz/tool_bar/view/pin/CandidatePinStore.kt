package com.bytedance.common_biz.tool_bar.view.pin

import android.content.Context
import org.json.JSONArray

/** The pinned candidates (or phrases), newest first, kept across restarts; pinned ones are shown first. */
class CandidatePinStore(context: Context, name: String = "candidate_pins") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    val pinned: List<String>
        get() = JSONArray(prefs.getString(KEY, "[]")).let { array -> (0 until array.length()).map(array::getString) }

    fun isPinned(word: String) = word in pinned

    fun pin(word: String) = save(listOf(word) + (pinned - word))

    fun unpin(word: String) = save(pinned - word)

    /** [candidates] with the pinned ones first, in pin order. */
    fun order(candidates: List<String>): List<String> {
        val first = pinned.filter { it in candidates }
        return first + (candidates - first.toSet())
    }

    private fun save(words: List<String>) {
        prefs.edit().putString(KEY, JSONArray(words).toString()).apply()
    }

    private companion object {
        const val KEY = "pinned"
    }
}
