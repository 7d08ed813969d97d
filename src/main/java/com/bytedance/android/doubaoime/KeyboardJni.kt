/*
 * The keyboard's facade that the files call statically: the running input method, the editor's
 * enter action types and the keyboard engine.
 */
package com.bytedance.android.doubaoime

import com.bytedance.android.doubaoime.engine.KeyboardEngine
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.engine.network.PendingResultCallback
import executor.ExecutorHolder
import java.io.File
import q4.TaskLogger

class KeyboardJni private constructor() {

    val engine = KeyboardEngine()

    /** The toolbar's buttons, as JSON: {"buttons": [{"name": ..., "enabled": ...}]}. */
    var toolbarConfig: String? = """{"buttons":[{"name":"btn_toolbox"},{"name":"btn_toolbar_translate"},{"name":"btn_toolbar_emoji"},{"name":"btn_toolbar_voice_send"},{"name":"btn_hide"}]}"""

    /** Where the user dictionary is saved. */
    var userDictDir: File? = null

    private var savedWords: Set<String>? = null

    /**
     * Writes the user dictionary, one word a line, on the IO executor and reports the outcome to
     * [callback]; unless [force], a dictionary unchanged since the last save is not written again.
     */
    fun saveUsrDicts(force: Boolean, callback: PendingResultCallback) {
        ExecutorHolder.getExecutor().execute {
            val words = synchronized(engine) { engine.userWords.toSet() }
            val ok = runCatching {
                if (force || words != savedWords) {
                    val dir = userDictDir ?: File(IAppGlobals.context.filesDir, "dict")
                    dir.mkdirs()
                    File(dir, USER_DICT_FILE).writeText(words.joinToString("\n"))
                    savedWords = words
                }
            }.onFailure { TaskLogger.logError("save_usr_dicts", it) }.isSuccess
            callback.onResult(ok)
        }
    }

    /** The enter key's action, in the order of EditorInfo's IME_ACTION_* values. */
    /** What the keyboard is told of the field it starts in: the selection and the text around it. */
    class StartInputViewParams {
        var selection_start = 0
        var selection_end = 0
        var cursorBefore = ""
        var cursorAfter = ""
    }

    enum class EnterActionType {
        kIME_ACTION_UNSPECIFIED,
        kIME_ACTION_NONE,
        kIME_ACTION_GO,
        kIME_ACTION_SEARCH,
        kIME_ACTION_SEND,
        kIME_ACTION_NEXT,
        kIME_ACTION_DONE,
        kIME_ACTION_PREVIOUS,
        kIME_ACTION_SEND_EXPRESSION,
    }

    companion object {
        const val USER_DICT_FILE = "user_dict.txt"

        private val keyboardJni = KeyboardJni()

        @JvmStatic
        @Volatile
        internal var service: ImeService? = null

        @JvmStatic
        fun getService(): ImeService? = service

        @JvmStatic
        fun getKeyboardJni(): KeyboardJni = keyboardJni

        /** The engine stand-in keeps no editor span for its preedit, so there is none to follow. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun syncPreeditSelection(start: Int, end: Int) = Unit

        /** Nor one to let go of. */
        @JvmStatic
        fun detachPreeditAfterRestart() = Unit

        /**
         * The text that stands for [pinyin] when the caret leaves it, from the engine; the engine
         * stand-in answers a frozen prefix that may be rolled back ([rollback]) the same way.
         */
        @JvmStatic
        @JvmOverloads
        @Suppress("UNUSED_PARAMETER")
        fun cursorPinyinCommitText(pinyin: String, rollback: Boolean = false): String? = keyboardJni.engine.convert(pinyin)

        /** The round moved from the host field to the keyboard's candidates. */
        @JvmStatic
        fun showHostPinyinFallback() = refreshHostPinyinDisplay()

        @JvmStatic
        fun refreshHostPinyinDisplay() {
            ImeService.inputView?.candidateBar?.show(keyboardJni.engine.candidates())
        }

        /** The engine stand-in posts no selection updates of its own, so there is none to cancel. */
        @JvmStatic
        fun cancelSelectionUpdateForRestart() = Unit

        /**
         * The host moved its caret out of the preedit: the engine drops its composing text and,
         * while [valid] holds, [cleanup] settles the host text; [done] runs in any case.
         */
        @JvmStatic
        fun clearAfterHostCursorMove(valid: () -> Boolean, cleanup: Runnable, done: Runnable) {
            try {
                keyboardJni.engine.commit("")
                refreshHostPinyinDisplay()
                if (valid()) cleanup.run()
            } finally {
                done.run()
            }
        }

        /** The engine stand-in never defers a reset of the host text. */
        @JvmStatic
        fun isHostPinyinResetPending(): Boolean = false

        /** The engine stand-in holds no key press to cancel. */
        @JvmStatic
        fun cancelHostPinyinPress() = Unit

        /** The action's name without its prefix, such as "send"; "unknown" for another number. */
        @JvmStatic
        fun getActionTypeName(actionType: Int): String =
            EnterActionType.entries.getOrNull(actionType)?.name?.removePrefix("kIME_ACTION_")?.lowercase() ?: "unknown"
    }
}
