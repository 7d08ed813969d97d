/*
 * Runs a settings screen where the user picks an offline voice model, starts, cancels or retries
 * its download, and confirms deleting an enabled model through a popup. Clicks reach the page
 * callbacks, which read the view model's current state, check the phase and send an
 * OfflineVoiceAction only when that action fits. The stateView observer then redraws the page: the
 * expand animation, the model rows, the single-model header, the download choices and the primary
 * action's progress, text and tip. pendingModel is set while the delete popup is open and is
 * cleared by dismissDeleteTips; page and downloadTask exist only from onViewCreated until
 * onDestroyView. The download task starts on resume or when the fragment is shown again, and is
 * cancelled on pause, on hide and when the view is destroyed.
 */
package com.bytedance.android.input.fragment.settings.offlinevoice

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.basic.applog.api.IAppLog
import com.bytedance.android.input.fragment.settings.BaseSettingsFragment
import com.bytedance.android.input.popup.AlertPopupWindowType
import com.bytedance.android.input.popup.PopupManager
import com.bytedance.android.input.popup.WindowId
import com.bytedance.android.input.speech.offline_model.OfflineModelReporter
import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModelFailure
import download.DownloadTask
import logging.ModelLogger
import offlinevoice.DeleteCancelAction
import offlinevoice.DeleteConfirmAction
import offlinevoice.DownloadLinkSpan
import offlinevoice.ExpandListener
import offlinevoice.ExpandUpdateListener
import offlinevoice.OfflineVoiceAction
import offlinevoice.ProgressEndListener
import offlinevoice.ProgressUpdateListener
import org.json.JSONObject
import unnamed.AlertPopups
import java.math.BigDecimal
import java.math.RoundingMode

class OfflineVoiceFragment : BaseSettingsFragment() {
    /**
     * Taken from the saved state first, then from the arguments, else empty; it is handed to
     * DownloadTask and saved again in onSaveInstanceState.
     */
    private var pageSource: String = ""
    /**
     * Non-null only between onViewCreated and onDestroyView; the observer and the lifecycle
     * callbacks check it before touching views.
     */
    private var page: OfflineVoicePage? = null
    /**
     * The enabled model whose delete confirmation popup is open; while it is non-null, a back
     * press only closes that popup.
     */
    private var pendingModel: OfflineVoiceModel? = null
    /**
     * Built per view in onViewCreated and started or cancelled by onResume, onPause,
     * onHiddenChanged and onDestroyView.
     */
    private var downloadTask: DownloadTask? = null
    /**
     * Lazy, so onCreate can use the fragment-scoped view model before any view exists.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this).get(OfflineVoiceViewModel::class.java)
    }
    private val viewModel: OfflineVoiceViewModel
        get() = viewModelLazy.value

    /**
     * apply returns its receiver, so the result is true only when a popup was pending, and in that
     * case the popup is dismissed as a side effect.
     */
    override fun consumeBack(): Boolean {
        return pendingModel?.apply { dismissDeleteTips() } != null
    }

    /**
     * Does nothing when no popup is pending, so pause, hide, view destruction and the observer can
     * all call it without checking first.
     */
    fun dismissDeleteTips() {
        if (pendingModel == null) {
            return
        }
        PopupManager.getInstance().dismiss(WindowId.OFFLINE_MODEL_DELETE_TIPS)
        pendingModel = null
    }

    /**
     * Leaves the screen only when no delete popup took the back press.
     */
    override fun onBack() {
        if (!consumeBack()) {
            super.onBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved value wins over the arguments, so the page source survives recreation even if
        // the arguments change.
        pageSource = savedInstanceState?.getString(PARAM_PAGE_SOURCE) ?: arguments?.getString(PARAM_PAGE_SOURCE) ?: ""

        // A missing key or a name that matches no OfflineVoiceModel constant leaves the view
        // model's selection unchanged.
        val restored = savedInstanceState?.getString(PARAM_OFFLINE_VOICE) ?: return
        val model = OfflineVoiceModel.values().firstOrNull { it.name == restored } ?: return
        val currentState = viewModel.getState()
        // The restored selection is applied only to an inactive IDLE state; in any other state the
        // view model keeps the selection it already has.
        if (currentState.active || currentState.phase != OfflineVoicePhase.IDLE) {
            return
        }
        viewModel.updateState(currentState.copy(selected = model))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_offline_voice, container, false)
    }

    /**
     * Cancels the task, closes any popup and then strips the page of callbacks, listeners,
     * delegates and the fade animator. applyExpanded puts the recommendation block in its final
     * state, and alpha goes back to 1, so no half-finished animation values remain.
     */
    override fun onDestroyView() {
        downloadTask?.cancel()
        downloadTask = null
        dismissDeleteTips()
        page?.run {
            listener = null
            setActive(false)
            applyExpanded(state.isDownloadVisible())
            fadeAnimator?.cancel()
            fadeAnimator = null
            primaryAction.alpha = 1f
            downloadNow.setOnClickListener(null)
            downloadWifi.setOnClickListener(null)
            primaryAction.setOnClickListener(null)
            primaryAction.accessibilityDelegate = null
            actionTip.movementMethod = null
            actionTip.text = null
            basicRow.root.setOnClickListener(null)
            basicRow.root.accessibilityDelegate = null
            enhancedRow.root.setOnClickListener(null)
            enhancedRow.root.accessibilityDelegate = null
        }
        page = null
        // The back listener is replaced with an empty lambda before titleBar is released, so no
        // listener still refers to this fragment.
        titleBar?.setOnBackClickListener { }
        titleBar = null
        super.onDestroyView()
    }

    /**
     * Hiding does what onPause does. Showing again restarts work only when the fragment is
     * resumed, because onResume skips that work for a hidden fragment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            dismissDeleteTips()
            downloadTask?.cancel()
            page?.setActive(false)
        } else if (isResumed) {
            downloadTask?.start(viewLifecycleOwner.lifecycleScope)
            page?.setActive(true)
        }
    }

    override fun onPause() {
        downloadTask?.cancel()
        page?.setActive(false)
        dismissDeleteTips()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment stays idle here; onHiddenChanged(false) starts the task and activates
        // the page later.
        if (isHidden) {
            return
        }
        downloadTask?.start(viewLifecycleOwner.lifecycleScope)
        page?.setActive(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the enum name, which onCreate matches back against OfflineVoiceModel.values().
        outState.putString(PARAM_OFFLINE_VOICE, viewModel.getState().selectedModel().name)
        outState.putString(PARAM_PAGE_SOURCE, pageSource)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleBar?.setTitleCentered()
        titleBar?.setTextFont(Typeface.DEFAULT_BOLD)
        // The task is only created here. It starts in onResume, which runs after onViewCreated,
        // and each new view gets a fresh task.
        downloadTask = DownloadTask(viewModel, pageSource)
        page = OfflineVoicePage(view, callbacks = object : OfflineVoicePage.Callbacks {
            // Sends StartDownload only while active and either IDLE, or WAITING_WIFI with mode
            // NOW, which moves a download waiting for Wi-Fi to start at once. userCancelled is
            // cleared before sending.
            override fun onDownloadModeChanged(mode: OfflineVoiceDownloadMode) {
                val state = viewModel.getState()
                val action = if (state.active &&
                    (state.phase == OfflineVoicePhase.IDLE ||
                        (state.phase == OfflineVoicePhase.WAITING_WIFI &&
                            mode == OfflineVoiceDownloadMode.NOW))
                ) OfflineVoiceAction.StartDownload(state.selectedModel(), mode) else null
                if (action != null) {
                    viewModel.userCancelled = false
                    viewModel.send(action)
                }
            }

            override fun onModelClick(model: OfflineVoiceModel) {
                // Taps are ignored while the state is busy or when the model cannot be selected.
                if (viewModel.getState().isBusy()) {
                    return
                }
                if (!viewModel.getState().canSelect(model)) {
                    return
                }
                var state = viewModel.getState()
                if (!state.isBusy() &&
                    model != state.selectedModel() &&
                    state.canSelect(model)
                ) {
                    // Picking another model out of FAILED resets the progress to zero and the
                    // phase to IDLE when no model is enabled, or to ENABLED when one is pending.
                    state = if (state.phase == OfflineVoicePhase.FAILED) {
                        state.copy(
                            selected = model,
                            phase = if (state.pending == null) {
                                OfflineVoicePhase.IDLE
                            } else {
                                OfflineVoicePhase.ENABLED
                            },
                            downloaded = 0,
                            total = 0
                        )
                    } else {
                        state.copy(selected = model)
                    }
                }
                // When the computed state differs, it is written only if the current phase is not
                // FAILED; SelectFailed(model) is sent in both cases and the method returns.
                if (state != viewModel.getState()) {
                    if (viewModel.getState().phase != OfflineVoicePhase.FAILED) {
                        viewModel.updateState(state)
                    }
                    viewModel.send(OfflineVoiceAction.SelectFailed(model))
                    return
                }
                // Reached when the tap changes nothing. SelectFailed is sent only if the selected
                // model's size is missing or not positive; for example, a null basicSize becomes 0
                // and triggers it.
                val current = viewModel.getState()
                val size = if (current.selectedModel() == OfflineVoiceModel.BASIC) {
                    current.basicSize
                } else {
                    current.enhancedSize
                } ?: 0L
                if (size <= 0L) {
                    viewModel.send(OfflineVoiceAction.SelectFailed(model))
                }
            }

            // ReplaceModel is sent only while active and ENABLED, for a selectable model other
            // than the one already enabled (pending).
            override fun onModelReplace(model: OfflineVoiceModel) {
                val state = viewModel.getState()
                val action = if (state.active &&
                    state.phase == OfflineVoicePhase.ENABLED &&
                    model != state.pending &&
                    state.canSelect(model)
                ) {
                    OfflineVoiceAction.ReplaceModel(model)
                } else {
                    null
                }
                if (action != null) {
                    viewModel.send(action)
                }
            }

            // The primary action's click, by phase: the download phases cancel, WAITING_NETWORK
            // and FAILED retry, and ENABLED asks to delete. Each branch reads the state again
            // before sending.
            override fun onRetry() {
                val state = viewModel.getState()
                when (state.phase) {
                    OfflineVoicePhase.DOWNLOADING,
                    OfflineVoicePhase.VERIFYING,
                    OfflineVoicePhase.WAITING_WIFI -> {
                        if (viewModel.getState().active &&
                            viewModel.getState().phase in listOf(
                                OfflineVoicePhase.DOWNLOADING,
                                OfflineVoicePhase.VERIFYING,
                                OfflineVoicePhase.WAITING_WIFI,
                                OfflineVoicePhase.WAITING_NETWORK
                            )
                        ) {
                            // Set before CancelDownload, so the view model can tell this cancel
                            // came from the user; onDownloadModeChanged clears it again.
                            viewModel.userCancelled = true
                            viewModel.send(OfflineVoiceAction.CancelDownload(viewModel.getState().selectedModel()))
                        }
                    }

                    OfflineVoicePhase.WAITING_NETWORK,
                    OfflineVoicePhase.FAILED -> {
                        if (viewModel.getState().active &&
                            viewModel.getState().phase in listOf(
                                OfflineVoicePhase.FAILED,
                                OfflineVoicePhase.WAITING_NETWORK
                            )
                        ) {
                            viewModel.send(OfflineVoiceAction.RetryDownload(viewModel.getState().selectedModel()))
                        }
                    }

                    OfflineVoicePhase.ENABLED -> {
                        // ENABLED with no pending model has nothing to delete.
                        val pending = viewModel.getState().pending ?: return
                        // If the popup is no longer showing, a leftover pendingModel is cleared so
                        // a new popup can open; if the popup is still showing, the method returns
                        // and does not open a second one.
                        if (!PopupManager.getInstance().isShowing(WindowId.OFFLINE_MODEL_DELETE_TIPS)) {
                            pendingModel = null
                        }
                        if (pendingModel != null) {
                            return
                        }
                        pendingModel = pending
                        // valueOf needs OfflineModel to have a constant with the same name as the
                        // pending OfflineVoiceModel; otherwise it throws IllegalArgumentException.
                        val model = OfflineModel.valueOf(pending.name)
                        // A tracking failure is caught and logged by its exception class name
                        // only, so the popup still opens.
                        runCatching {
                            IAppLog.track(
                                "click_delete_offline_model",
                                JSONObject().apply {
                                    put("target_model_type", OfflineModelReporter.modelTypeName(model))
                                }
                            )
                        }.exceptionOrNull()?.run {
                            ModelLogger.log("event = report_failed, name = click_delete_offline_model, error_type = ${javaClass.simpleName}")
                        }
                        // Both popup actions get this fragment; the cancel action also gets the
                        // pending model it refers to.
                        AlertPopups.show(
                            windowId = WindowId.OFFLINE_MODEL_DELETE_TIPS,
                            titleRes = R.string.offline_model_delete_tips_title,
                            contentRes = R.string.offline_model_delete_tips_content,
                            cancelRes = R.string.offline_model_delete_tips_cancel,
                            confirmTextRes = R.string.offline_model_delete_tips_confirm,
                            type = AlertPopupWindowType.TIP_CONFIRM_WIDTH_FULL,
                            onConfirm = DeleteConfirmAction(model, this@OfflineVoiceFragment),
                            onCancel = DeleteCancelAction(model, this@OfflineVoiceFragment, pending)
                        )
                        ModelLogger.log("event = delete_dialog_show, model = $pending")
                    }

                    else -> Unit
                }
            }
        })
        viewModel.stateView.observe(viewLifecycleOwner) { state ->
            val current = page ?: run {
                if (pendingModel != null && (state.phase != OfflineVoicePhase.ENABLED || state.pending != pendingModel)) {
                    dismissDeleteTips()
                }
                return@observe
            }
            // previous is the state drawn last time; raw is the new state after normalized().
            val previous = current.state
            val raw = state.normalized()
            // current.pending turns true after the first full render, so sameUi means the page has
            // already been drawn and both states are active, which is when transitions may be
            // animated.
            val sameUi = current.pending &&
                previous.active &&
                raw.active
            val selected = previous.selectedModel()
            // True when the model that just became pending is the one that was selected and its
            // bytes are all in; for example downloaded 50 and total 50 gives true, while total 0
            // gives false.
            val complete = raw.pending == selected &&
                raw.total > 0L &&
                raw.downloaded >= raw.total
            // A download that has only just finished: the previous phase showed progress, the new
            // one is ENABLED and complete, and the button is on screen, so the progress bar can
            // animate out and is not reset.
            val progressAnimated = sameUi &&
                previous.phase in listOf(
                    OfflineVoicePhase.DOWNLOADING,
                    OfflineVoicePhase.VERIFYING,
                    OfflineVoicePhase.CHECKING_PERFORMANCE
                ) &&
                raw.phase == OfflineVoicePhase.ENABLED &&
                complete &&
                current.primaryAction.isAttachedToWindow
            // Read before setProgress below overwrites it; it becomes the starting value of the
            // fade.
            val progress = current.primaryAction.progress
            if (!raw.active) {
                current.applyExpanded(false)
            } else {
                val show = raw.isDownloadVisible()
                // Expanding or collapsing is animated only for an active page that is already
                // drawn and whose state revision changed; otherwise the change is applied at once.
                val animatable = sameUi && raw.revision != previous.revision
                // Nothing happens when an animator already exists, the expanded flag matches, and
                // the previous state was active.
                if (current.animator == null || current.expanded != show || !previous.active) {
                    if (animatable && current.recommendation.isAttachedToWindow) {
                        val recommendation = current.recommendation
                        if (current.animator == null ||
                            current.expanded != show
                        ) {
                            // With no animator and a visibility that already matches the target,
                            // there is nothing to animate.
                            if (current.animator != null ||
                                (recommendation.visibility == View.VISIBLE) != show
                            ) {
                                val visible = recommendation.visibility == View.VISIBLE
                                // Start values come from what is on screen now, or zero when the
                                // block is hidden, so a reversed animation continues from where it
                                // is.
                                val fromHeight = if (visible) {
                                    recommendation.height
                                } else {
                                    0
                                }
                                val fromBottom = if (visible) {
                                    current.containerParams().bottomMargin
                                } else {
                                    0
                                }
                                val fromAlpha = if (visible) {
                                    recommendation.alpha
                                } else {
                                    0f
                                }
                                // Listeners are removed before cancel, so the old animator's end
                                // and update callbacks cannot overwrite the values set for the new
                                // run.
                                current.animator?.run {
                                    removeAllListeners()
                                    removeAllUpdateListeners()
                                    cancel()
                                }
                                current.animator = null
                                val parent = recommendation.parent as ViewGroup
                                // The width the block can use inside its parent. It is zero or
                                // less before layout, and then the expanded state is applied
                                // without animation.
                                val width = parent.width - parent.paddingLeft - parent.paddingRight -
                                    current.containerParams().leftMargin -
                                    current.containerParams().rightMargin
                                if (width <= 0) {
                                    current.applyExpanded(show)
                                } else {
                                    // Measuring at that exact width with unspecified height gives
                                    // the natural height to grow to.
                                    recommendation.measure(
                                        View.MeasureSpec.makeMeasureSpec(
                                            width,
                                            View.MeasureSpec.EXACTLY
                                        ),
                                        View.MeasureSpec.makeMeasureSpec(
                                            0,
                                            View.MeasureSpec.UNSPECIFIED
                                        )
                                    )
                                    val toHeight = if (show) {
                                        recommendation.measuredHeight
                                    } else {
                                        0
                                    }
                                    val toBottom = if (show) {
                                        current.defaultBottomMargin
                                    } else {
                                        0
                                    }
                                    val toAlpha = if (show) 1f else 0f
                                    // expanded is set to the target at once, so a repeated state
                                    // with the same target does not restart the animation.
                                    current.expanded = show
                                    // The block starts at its start values and is made visible, so
                                    // it can grow from height zero or shrink down to it.
                                    current.containerParams().height = fromHeight
                                    current.containerParams().bottomMargin = fromBottom
                                    recommendation.layoutParams = current.containerParams()
                                    recommendation.alpha = fromAlpha
                                    OfflineVoicePage.setVisibleOrGone(recommendation, true)
                                    // A 200 ms decelerating run from 0 to 1; ExpandUpdateListener
                                    // interpolates height, bottom margin and alpha, and
                                    // ExpandListener receives the final expanded flag.
                                    current.animator = ValueAnimator.ofFloat(0f, 1f).apply {
                                        duration = 200L
                                        interpolator = DecelerateInterpolator()
                                        addUpdateListener(
                                            ExpandUpdateListener(
                                                page = current,
                                                fromHeight = fromHeight,
                                                toHeight = toHeight,
                                                fromBottom = fromBottom,
                                                toBottom = toBottom,
                                                fromAlpha = fromAlpha,
                                                toAlpha = toAlpha
                                            )
                                        )
                                        addListener(
                                            ExpandListener(
                                                page = current,
                                                expanded = show
                                            )
                                        )
                                    }
                                    current.animator?.start()
                                }
                            }
                        }
                    } else {
                        current.applyExpanded(show)
                    }
                }
            }
            // Stored as the previous state for the next emission; setting pending marks the first
            // full render as done.
            current.state = raw
            current.pending = true
            val multi = raw.multiModel
            OfflineVoicePage.setVisibleOrGone(current.models, multi)
            // The performance warning shows only for an enabled ENHANCED model whose state asks
            // for the warning.
            OfflineVoicePage.setVisibleOrGone(
                current.performanceWarning,
                raw.phase == OfflineVoicePhase.ENABLED &&
                    raw.pending == OfflineVoiceModel.ENHANCED &&
                    raw.showWarning
            )
            current.basicRow.bindState(raw)
            current.enhancedRow.bindState(raw)

            val page = current.root
            // The single-model header shows only without multiModel, and its image, title and
            // description switch between the before and after texts on ENABLED.
            OfflineVoicePage.setVisibleOrGone(page.findViewById<View>(R.id.offline_single_model), !multi)
            val complete_state = raw.phase == OfflineVoicePhase.ENABLED
            page.findViewById<ImageView>(R.id.offline_single_image).setImageResource(
                if (complete_state) R.drawable.shape_download_ok else R.drawable.offline_model_img
            )
            page.findViewById<TextView>(R.id.offline_single_title).setText(
                if (complete_state) {
                    R.string.voice_input_offline_download_after
                } else {
                    R.string.voice_input_offline_download_before
                }
            )
            page.findViewById<TextView>(R.id.offline_single_description).setText(
                if (complete_state) {
                    R.string.voice_input_offline_download_after_row2
                } else {
                    R.string.voice_input_offline_download_before_row2
                }
            )
            // When active, the download choices show only in IDLE and the primary action only
            // outside IDLE; when inactive, both are hidden.
            OfflineVoicePage.setVisibleOrGone(
                current.downloadChoices,
                raw.active &&
                    raw.phase == OfflineVoicePhase.IDLE
            )
            OfflineVoicePage.setVisibleOrGone(
                current.primaryAction,
                raw.active &&
                    raw.phase != OfflineVoicePhase.IDLE
            )
            current.updateDotsAnimation()

            // Converts bytes to MB with one decimal, half up, and strips trailing zeros:
            // 52,428,800 bytes gives "50" and 1,572,864 gives "1.5". A missing or non-positive
            // size shows the plain download text.
            val selectedModel = if (raw.selectedModel() == OfflineVoiceModel.BASIC) {
                raw.basicSize
            } else {
                raw.enhancedSize
            }.takeIf { it != null && it > 0L }
            current.downloadNow.text = if (selectedModel == null) {
                current.getString(R.string.offline_voice_download_now)
            } else {
                page.context.getString(
                    R.string.offline_voice_download_size,
                    BigDecimal(selectedModel)
                        .divide(BigDecimal(1024 * 1024), 1, RoundingMode.HALF_UP)
                        .stripTrailingZeros()
                        .toPlainString()
                )
            }

            val fadeAnimator = current.fadeAnimator
            // The button is redrawn unless a fade is running for a complete ENABLED active state;
            // during that fade the animator and its listeners own the button.
            if ((fadeAnimator == null || !raw.active ||
                    raw.phase != OfflineVoicePhase.ENABLED || !complete)
            ) {
                fadeAnimator?.cancel()
                current.fadeAnimator = null
                OfflineVoicePage.setVisibleOrGone(current.actionTip, false)
                current.actionTip.movementMethod = null
                current.actionTip.isClickable = false
                current.actionTip.isLongClickable = false
                current.actionTip.isFocusable = false
                val download = current.primaryAction
                // Clickable exactly in the phases where onRetry acts.
                download.isClickable = raw.active &&
                    raw.phase in listOf(
                        OfflineVoicePhase.DOWNLOADING,
                        OfflineVoicePhase.VERIFYING,
                        OfflineVoicePhase.WAITING_WIFI,
                        OfflineVoicePhase.WAITING_NETWORK,
                        OfflineVoicePhase.FAILED,
                        OfflineVoicePhase.ENABLED
                    )
                download.isFocusable = true
                // Progress phases show the state's percent; ENABLED keeps the old progress while
                // the fade runs, and any other case shows 0.
                val percent = when (raw.phase) {
                    OfflineVoicePhase.DOWNLOADING,
                    OfflineVoicePhase.VERIFYING,
                    OfflineVoicePhase.CHECKING_PERFORMANCE -> raw.progressPercent()

                    OfflineVoicePhase.ENABLED -> {
                        if (progressAnimated) {
                            progress
                        } else {
                            0
                        }
                    }

                    else -> 0
                }
                download.setProgress(percent)
                download.setTrackColor(current.getColor(R.color.asr_download_process_bg))
                download.setProgressColor(current.getColor(R.color.ime_color_primary))
                download.setTextColors(
                    current.getColor(R.color.ime_offline_download_progress_text_normal_color),
                    current.getColor(R.color.offline_voice_progress_text_covered)
                )
                when (raw.phase) {
                    OfflineVoicePhase.DOWNLOADING,
                    OfflineVoicePhase.VERIFYING,
                    OfflineVoicePhase.CHECKING_PERFORMANCE -> {
                        download.setText(
                            if (raw.total <= 0L &&
                                raw.phase == OfflineVoicePhase.DOWNLOADING
                            ) {
                                current.getString(R.string.offline_voice_preparing)
                            } else {
                                page.context.getString(
                                    R.string.offline_model_downloading_text,
                                    raw.progressPercent()
                                )
                            }
                        )
                    }

                    OfflineVoicePhase.ENABLED -> {
                        // When the download has just finished, the button is disabled and a 280 ms
                        // fade starts from the old progress; ProgressEndListener finishes it.
                        // Otherwise the delete state is shown at once.
                        if (progressAnimated) {
                            download.isClickable = false
                            current.fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                                duration = 280L
                                addUpdateListener(
                                    ProgressUpdateListener(
                                        oldProgress = progress,
                                        page = current
                                    )
                                )
                                addListener(ProgressEndListener(current))
                                start()
                            }
                        } else {
                            current.showDeleteAction()
                        }
                    }

                    OfflineVoicePhase.WAITING_WIFI -> {
                        // Every annotation with key action and value download_now in the
                        // wait-for-Wi-Fi text becomes a DownloadLinkSpan; LinkMovementMethod makes
                        // it clickable, and the button offers cancel.
                        val text = SpannableString(page.resources.getText(R.string.offline_voice_wait_wifi))
                        text.getSpans(0, text.length, Annotation::class.java)
                            .filter { it.key == "action" && it.value == "download_now" }
                            .forEach { span ->
                                text.setSpan(
                                    DownloadLinkSpan(current),
                                    text.getSpanStart(span),
                                    text.getSpanEnd(span),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        current.actionTip.text = text
                        current.actionTip.movementMethod = LinkMovementMethod.getInstance()
                        OfflineVoicePage.setVisibleOrGone(current.actionTip, true)
                        download.setTextColors(
                            current.getColor(R.color.ime_color_common_text_black_color),
                            current.getColor(R.color.ime_color_common_text_black_color)
                        )
                        download.setText(current.getString(R.string.offline_model_delete_tips_cancel))
                    }

                    OfflineVoicePhase.WAITING_NETWORK,
                    OfflineVoicePhase.FAILED -> {
                        // WAITING_NETWORK shows the network text; FAILED shows the performance or
                        // storage text for those failures and the generic failure text for any
                        // other failure, null included.
                        val message = if (raw.phase == OfflineVoicePhase.WAITING_NETWORK) {
                            R.string.offline_voice_wait_network
                        } else {
                            when (raw.failure) {
                                OfflineModelFailure.PERFORMANCE -> R.string.offline_voice_performance_unavailable
                                OfflineModelFailure.STORAGE -> R.string.offline_voice_storage_insufficient
                                else -> R.string.offline_voice_download_failed
                            }
                        }
                        current.actionTip.text = current.getString(message)
                        OfflineVoicePage.setVisibleOrGone(current.actionTip, true)
                        download.setTrackColor(current.getColor(R.color.ime_color_primary))
                        download.setTextColors(
                            current.getColor(R.color.ime_color_white),
                            current.getColor(R.color.ime_color_white)
                        )
                        download.setText(current.getString(R.string.asr_download_model_tip_retry))
                    }

                    else -> Unit
                }
            }
            // After each update, the delete popup is closed if the state has left ENABLED or its
            // pending model is no longer the one the popup was opened for.
            pendingModel?.also { model ->
                if (state.phase != OfflineVoicePhase.ENABLED || state.pending != model) {
                    dismissDeleteTips()
                }
            }
        }
    }

    companion object {
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        private const val PARAM_OFFLINE_VOICE = "offline_voice_selection"
        private const val PARAM_PAGE_SOURCE = "page_source"
    }
}
