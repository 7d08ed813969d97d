/*
 * The keyboard's facade that the files call statically: the running input method, the editor's
 * enter action types and the keyboard engine.
 */
package com.bytedance.android.doubaoime

class KeyboardJni private constructor() {

    /** The enter key's action, in the order of EditorInfo's IME_ACTION_* values. */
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
        private val keyboardJni = KeyboardJni()

        @JvmStatic
        @Volatile
        internal var service: ImeService? = null

        @JvmStatic
        fun getService(): ImeService? = service

        @JvmStatic
        fun getKeyboardJni(): KeyboardJni = keyboardJni

        /** The action's name without its prefix, such as "send"; "unknown" for another number. */
        @JvmStatic
        fun getActionTypeName(actionType: Int): String =
            EnterActionType.entries.getOrNull(actionType)?.name?.removePrefix("kIME_ACTION_")?.lowercase() ?: "unknown"
    }
}
