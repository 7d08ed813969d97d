/*
 * Stand-in for the speech recogniser engine, which is not rebuilt: while it runs, it reads its
 * result text from the file asr_stub_result.txt in the app's files directory and tells the
 * listener each word so far as a partial result; on stop it gives the whole text as the final one.
 */
package com.bytedance.android.input.speech.recognizer

import android.os.Handler
import android.os.Looper
import com.bytedance.android.input.basic.IAppGlobals
import java.io.File

class SpeechRecognizer {
    interface Listener {
        fun onPartialResult(text: String)

        fun onFinalResult(text: String)
    }

    var listener: Listener? = null

    var isRunning = false
        private set

    private val handler = Handler(Looper.getMainLooper())

    private fun resultText(): String =
        File(IAppGlobals.context.filesDir, RESULT_FILE).takeIf { it.exists() }?.readText()?.trim().orEmpty()

    fun start() {
        isRunning = true
        val words = resultText().split(' ').filter { it.isNotEmpty() }
        words.indices.forEach { i ->
            handler.post { if (isRunning) listener?.onPartialResult(words.take(i + 1).joinToString(" ")) }
        }
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        val text = resultText()
        handler.post { listener?.onFinalResult(text) }
    }

    fun cancel() {
        isRunning = false
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val RESULT_FILE = "asr_stub_result.txt"
    }
}
