/*
 * The app's popup windows by id: the activity that hosts them attaches itself, each popup shown
 * is kept under its WindowId until it is dismissed or closes.
 */
package com.bytedance.android.input.popup

import android.app.Activity
import android.app.Dialog

enum class WindowId {
    OFFLINE_MODEL_DELETE_TIPS,
}

/** How an alert popup is laid out. */
enum class AlertPopupWindowType {
    /** A tip with confirm and cancel, as wide as the screen. */
    TIP_CONFIRM_WIDTH_FULL,
}

class PopupManager private constructor() {
    private val shown = HashMap<WindowId, Dialog>()

    /** The activity popups show over, while it is attached. */
    var host: Activity? = null
        private set

    fun attach(activity: Activity) {
        host = activity
    }

    fun detach(activity: Activity) {
        if (host !== activity) return
        shown.values.toList().forEach(Dialog::dismiss)
        host = null
    }

    fun show(id: WindowId, dialog: Dialog) {
        shown.remove(id)?.dismiss()
        shown[id] = dialog
        dialog.setOnDismissListener { if (shown[id] === dialog) shown.remove(id) }
        dialog.show()
    }

    fun isShowing(id: WindowId): Boolean = shown[id]?.isShowing == true

    fun dismiss(id: WindowId) {
        shown.remove(id)?.dismiss()
    }

    companion object {
        private val instance = PopupManager()

        @JvmStatic
        fun getInstance(): PopupManager = instance
    }
}
