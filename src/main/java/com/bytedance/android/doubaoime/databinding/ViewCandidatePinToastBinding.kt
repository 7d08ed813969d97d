/*
 * The binding of res/layout/view_candidate_pin_toast.xml: its root LinearLayout and the message and
 * undo labels.
 */
package com.bytedance.android.doubaoime.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings
import com.bytedance.android.doubaoime.R

class ViewCandidatePinToastBinding(
    private val rootLayout: LinearLayout,
    val candidateToastMessage: TextView,
    val candidateToastUndo: TextView,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun bind(rootView: View): ViewCandidatePinToastBinding {
            // Each child that is missing throws with its resource name. The cast throws
            // ClassCastException if the root of the layout is not a LinearLayout.
            val message = ViewBindings.findChildViewById<TextView>(rootView, R.id.candidate_toast_message)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(R.id.candidate_toast_message)
                )
            val undo = ViewBindings.findChildViewById<TextView>(rootView, R.id.candidate_toast_undo)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + rootView.resources.getResourceName(R.id.candidate_toast_undo)
                )
            return ViewCandidatePinToastBinding(rootView as LinearLayout, message, undo)
        }
    }
}
