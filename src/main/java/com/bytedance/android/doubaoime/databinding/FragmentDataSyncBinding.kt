/*
 * The binding of res/layout/fragment_data_sync.xml: its root LinearLayout, the three switch rows,
 * the sync-now button with its label and busy dots, and the last sync time.
 */
package com.bytedance.android.doubaoime.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.bytedance.android.doubaoime.R
import com.bytedance.common_biz.ui.widget.ImeListItemView

/**
 * bind passes the views in this same order, so the parameter order must match it.
 */
class FragmentDataSyncBinding(
    private val rootLayout: LinearLayout,
    val dataSyncMainSwitch: ImeListItemView,
    val syncPersonalLexicon: ImeListItemView,
    val syncCommonPhrase: ImeListItemView,
    val syncNow: View,
    val syncNowText: TextView,
    val syncDots: LottieAnimationView,
    val syncTime: TextView,
) : ViewBinding {
    /**
     * Narrows getRoot to LinearLayout, so callers get the real root type.
     */
    override fun getRoot(): LinearLayout = rootLayout

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDataSyncBinding {
            // Inflates without attaching so the layout's own root is returned, then adds it by
            // hand; a null parent with attachToParent true adds nothing.
            val root = inflater.inflate(R.layout.fragment_data_sync, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each lookup's type is taken from the constructor parameter, and the cast throws
         * ClassCastException when the layout's root is not a LinearLayout.
         */
        @JvmStatic
        fun bind(root: View) = FragmentDataSyncBinding(
            root as LinearLayout,
            root.findViewById(R.id.data_sync_main_switch),
            root.findViewById(R.id.sync_personal_lexicon),
            root.findViewById(R.id.sync_common_phrase),
            root.findViewById(R.id.sync_now),
            root.findViewById(R.id.sync_now_text),
            root.findViewById(R.id.sync_dots),
            root.findViewById(R.id.sync_time),
        )
    }
}
