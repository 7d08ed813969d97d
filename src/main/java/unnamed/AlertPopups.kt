/*
 * Builds an AlertDialog on PopupManager's host context and hands it to PopupManager under a window
 * id, and each button runs its own callback.
 */
package unnamed

import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.bytedance.android.input.popup.AlertPopupWindowType
import com.bytedance.android.input.popup.PopupManager
import com.bytedance.android.input.popup.WindowId

/** Alert popups over PopupManager's host: a title, a text, and cancel and confirm buttons. */
object AlertPopups {
    fun show(
        windowId: WindowId,
        @StringRes titleRes: Int,
        @StringRes contentRes: Int,
        @StringRes cancelRes: Int,
        @StringRes confirmTextRes: Int,
        type: AlertPopupWindowType,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // With no host, nothing is shown and neither callback can ever run.
        val host = PopupManager.getInstance().host ?: return
        val dialog = AlertDialog.Builder(host)
            .setTitle(titleRes)
            .setMessage(contentRes)
            .setNegativeButton(cancelRes) { _, _ -> onCancel() }
            .setPositiveButton(confirmTextRes) { _, _ -> onConfirm() }
            .create()
        PopupManager.getInstance().show(windowId, dialog)
        // Only TIP_CONFIRM_WIDTH_FULL stretches the dialog window to the parent's width, and every
        // other type keeps the dialog's own size.
        if (type == AlertPopupWindowType.TIP_CONFIRM_WIDTH_FULL) {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
