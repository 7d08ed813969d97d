package com.bytedance.android.input.speech.view

/** What the keyboard knows of the editor it types into. */
interface EditorViewInfo {
    /** The editor's enter action, a KeyboardJni.EnterActionType ordinal. */
    fun actionType(): Int
}
