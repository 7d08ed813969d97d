/*
 * Binds the offline voice settings screen: two model rows, download-mode choices, a recommendation
 * block and a primary progress button, all found once under root. Taps are checked against the
 * page's current state and forwarded as Callbacks events to listener, so a null listener drops
 * them. Each Row reads the page state when tapped or queried by accessibility, and redraws itself
 * from a state passed to bindState. setActive and state together decide whether the primary button
 * animates its dots, while applyExpanded cancels any running animator and snaps the recommendation
 * block back to the size recorded at construction.
 */
package com.bytedance.android.input.fragment.settings.offlinevoice

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.bytedance.android.doubaoime.R
import com.bytedance.common_biz.ui.widget.ImeTextProgressBar
import offlinevoice.OfflineVoiceState

internal class OfflineVoicePage(
    val root: View,
    callbacks: Callbacks?,
) {
    /**
     * Events a page sends upward; the page only filters and forwards taps and does not change
     * state itself.
     */
    interface Callbacks {
        fun onModelClick(model: OfflineVoiceModel)

        fun onModelReplace(model: OfflineVoiceModel)

        fun onDownloadModeChanged(mode: OfflineVoiceDownloadMode)

        fun onRetry()
    }

    /**
     * Inner class so the click and accessibility handlers can read the page's state and listener
     * at the moment they run.
     */
    inner class Row(
        val root: View,
        val model: OfflineVoiceModel,
        @StringRes titleRes: Int,
        @StringRes descriptionRes: Int,
    ) {
        val radio = root.findViewById<ImageView>(R.id.offline_row_radio)
        val enabledIndicator = root.findViewById<View>(R.id.offline_row_enabled)
        val replaceIndicator = root.findViewById<View>(R.id.offline_row_replace)
        /**
         * Resolved once and reused as the start of the row's content description.
         */
        val title = getString(titleRes)

        init {
            root.findViewById<TextView>(R.id.offline_row_title).setText(titleRes)
            root.findViewById<TextView>(R.id.offline_row_description).setText(descriptionRes)
            root.setOnClickListener {
                val state = state
                // Tapping the already enabled model does nothing; once any model is enabled a tap
                // on the other row asks for a replacement, otherwise it picks the model.
                if (model != state.enabledModel) {
                    if (state.phase == OfflineVoicePhase.ENABLED) {
                        listener?.onModelReplace(model)
                    } else {
                        listener?.onModelClick(model)
                    }
                }
            }
            ViewCompat.setAccessibilityDelegate(root, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    val state = state
                    // In the ENABLED phase, or on the enabled model's own row, the row acts as a
                    // plain button; otherwise it is a checkable radio button, checked when it is
                    // the state's selected model.
                    val unavailable = state.phase == OfflineVoicePhase.ENABLED || state.enabledModel == model
                    info.className = if (unavailable) "android.widget.Button" else "android.widget.RadioButton"
                    info.isCheckable = !unavailable
                    info.isChecked = info.isCheckable && state.selectedModel() == model
                }
            })
        }

        /**
         * Derives every visual and accessibility property of the row from the given state alone,
         * so calling it again with the same state gives the same result.
         */
        fun bindState(state: OfflineVoiceState) {
            val enabled = state.phase == OfflineVoicePhase.ENABLED
            val selected = state.enabledModel == model
            val checked = state.selectedModel() == model
            // A model that is not available still counts as usable when it is the enabled one.
            val unavailable = !state.isAvailable(model) && !selected
            radio.setVisibleOrGone(!enabled && !selected)
            radio.setImageResource(if (checked) R.drawable.ic_checkbox_select else R.drawable.ic_checkbox_no_select)
            enabledIndicator.setVisibleOrGone(selected)
            replaceIndicator.setVisibleOrGone(enabled && !selected)
            // Full opacity needs an available model and either the ENABLED phase, or a row that is
            // not the enabled model while nothing is busy or the row is checked. During a busy
            // phase with BASIC checked, for example, the basic row stays at 1.0 and the enhanced
            // row drops to 0.5.
            root.alpha = if (!unavailable && (enabled || !selected && (!state.isBusy() || checked))) 1.0f else 0.5f
            // Not clickable on the enabled model, on an unavailable model, or while busy outside
            // the ENABLED phase; enabled mirrors clickable so the row's disabled look and
            // accessibility state match.
            root.isClickable = !(selected || unavailable || !enabled && state.isBusy())
            root.isEnabled = root.isClickable
            // Appends the enabled or replace label with a full-width comma, giving screen readers
            // the same status the indicators show.
            var description = title
            if (selected) {
                description += "，" + getString(R.string.offline_voice_enabled)
            } else if (enabled) {
                description += "，" + getString(R.string.offline_voice_replace)
            }
            root.contentDescription = description
        }
    }

    /**
     * Can be replaced at any time; handlers read it when they fire, not when they were attached.
     */
    var listener: Callbacks? = callbacks
    val basicRow = Row(
        root = root.findViewById(R.id.offline_basic_row),
        model = OfflineVoiceModel.BASIC,
        titleRes = R.string.offline_voice_basic,
        descriptionRes = R.string.offline_voice_basic_description,
    )
    val enhancedRow = Row(
        root = root.findViewById(R.id.offline_enhanced_row),
        model = OfflineVoiceModel.ENHANCED,
        titleRes = R.string.offline_voice_enhanced,
        descriptionRes = R.string.offline_voice_enhanced_description,
    )
    val recommendation = root.findViewById<View>(R.id.offline_recommendation)
    val models = root.findViewById<View>(R.id.offline_models)
    val performanceWarning = root.findViewById<View>(R.id.offline_performance_warning)
    val downloadChoices = root.findViewById<View>(R.id.offline_download_choices)
    val downloadNow = root.findViewById<TextView>(R.id.offline_download_now)
    val downloadWifi = root.findViewById<TextView>(R.id.offline_download_wifi)
    val actionTip = root.findViewById<TextView>(R.id.offline_action_tip)
    val primaryAction = root.findViewById<ImeTextProgressBar>(R.id.offline_primary_action)
    /**
     * Taken from the recommendation's layout params at construction and restored by applyExpanded.
     */
    val defaultHeight: Int
    val defaultBottomMargin: Int
    /**
     * Snapshot read by every click and accessibility handler; handlers copy it into a local before
     * checking several conditions.
     */
    var state = OfflineVoiceState()
    /**
     * Only applyExpanded touches it here, cancelling and dropping whatever animator is held.
     */
    var animator: ValueAnimator? = null
    var expanded = false
    /**
     * Whether the page is currently shown; changed only through setActive.
     */
    var visible = false
    var fadeAnimator: ValueAnimator? = null
    var pending = false

    init {
        primaryAction.setFontFamily(Typeface.DEFAULT_BOLD)
        // Records the layout values before anything resizes the block; containerParams requires
        // MarginLayoutParams or the cast throws.
        containerParams().let {
            defaultHeight = it.height
            defaultBottomMargin = it.bottomMargin
        }
        downloadNow.setOnClickListener {
            val state = state
            // Immediate download is ignored when downloading is locked or while busy.
            if (!state.isDownloadLocked() && !state.isBusy()) {
                listener?.onDownloadModeChanged(OfflineVoiceDownloadMode.NOW)
            }
        }
        downloadWifi.setOnClickListener {
            val state = state
            if (!state.isDownloadLocked()) {
                // A tap on the Wi-Fi choice always selects WIFI, busy or not.
                listener?.onDownloadModeChanged(OfflineVoiceDownloadMode.WIFI)
            }
        }
        primaryAction.setOnClickListener {
            // The button forwards a tap only when the current state allows a retry.
            if (state.canRetry()) {
                listener?.onRetry()
            }
        }
        ViewCompat.setAccessibilityDelegate(primaryAction, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // A clickable button is announced as a Button; otherwise it is a ProgressBar whose
                // range is 0 to 100 and whose current value is the bar's progress.
                info.className = if (host.isClickable) "android.widget.Button" else "android.widget.ProgressBar"
                if (!host.isClickable) {
                    info.setRangeInfo(
                        AccessibilityNodeInfoCompat.RangeInfoCompat.obtain(
                            AccessibilityNodeInfoCompat.RangeInfoCompat.RANGE_TYPE_INT,
                            0.0f,
                            100.0f,
                            primaryAction.progress.toFloat(),
                        ),
                    )
                }
            }
        })
    }

    /**
     * Acts only on a real change, so repeated calls with the same value do not restart the dots
     * animation.
     */
    fun setActive(active: Boolean) {
        if (visible != active) {
            visible = active
            updateDotsAnimation()
        }
    }

    fun applyExpanded(nextExpanded: Boolean) {
        // Listeners are removed before cancel because cancelling fires the cancel and end
        // callbacks, which could otherwise apply a stale animation result.
        animator?.let {
            it.removeAllListeners()
            it.removeAllUpdateListeners()
            it.cancel()
        }
        animator = null
        expanded = nextExpanded
        // Reassigning the params restores the recorded height and margin and makes the view lay
        // out again.
        containerParams().apply {
            height = defaultHeight
            bottomMargin = defaultBottomMargin
            recommendation.layoutParams = this
        }
        recommendation.alpha = 1.0f
        recommendation.setVisibleOrGone(nextExpanded)
    }

    /**
     * Resets progress and shows the delete label in the same red for both text colours; making the
     * button clickable also changes its accessibility role to Button.
     */
    fun showDeleteAction() {
        primaryAction.setProgress(0)
        primaryAction.setText(getString(R.string.asr_download_model_tip_delete))
        primaryAction.setTextColors(getColor(R.color.ime_color_ff5353), getColor(R.color.ime_color_ff5353))
        primaryAction.isClickable = true
    }

    /**
     * Returns the live params object, so changes made to it affect the view once they are assigned
     * back as layoutParams.
     */
    fun containerParams(): ViewGroup.MarginLayoutParams {
        return recommendation.layoutParams as ViewGroup.MarginLayoutParams
    }

    fun updateDotsAnimation() {
        // Dots animate only while the page is visible, the state has started and the phase is
        // downloading, verifying or checking performance; any other combination stops them.
        primaryAction.setDotsAnimated(
            visible &&
                state.started &&
                state.phase in setOf(
                    OfflineVoicePhase.DOWNLOADING,
                    OfflineVoicePhase.VERIFYING,
                    OfflineVoicePhase.CHECKING_PERFORMANCE,
                ),
        )
    }

    fun getColor(@ColorRes colorRes: Int): Int {
        return ContextCompat.getColor(root.context, colorRes)
    }

    fun getString(@StringRes stringRes: Int): String {
        return root.context.getString(stringRes)
    }

    companion object {
        /**
         * Uses GONE rather than INVISIBLE, so hidden views give up their layout space.
         */
        fun View.setVisibleOrGone(visible: Boolean) {
            this.visibility = if (visible) View.VISIBLE else View.GONE
        }

        @JvmName("setVisibleOrGoneOf")
        fun setVisibleOrGone(view: View, visible: Boolean) = view.setVisibleOrGone(visible)
    }
}
