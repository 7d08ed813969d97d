/*
 * Builds the keyboard's translation panel: a rounded card holding a header row (language toggle,
 * loading indicator, retry and close labels), a source text field that grows up to three lines
 * inside a scroll viewport, and a collapsible three-column grid of languages. Edits in the source
 * field flow to TranslationController, which translates once the text settles and reports failures
 * back through showError, which shows at most one tooltip at a time. toggleExpanded switches
 * between the source field and the language grid by animating heights, alpha and chevron rotation,
 * and updateLayout applies the settled state afterwards. The expanded, hasSourceFocus,
 * pendingError and animator fields are shared by all of these paths. release runs once (also on
 * detach), and after it toggling and rebuilding the list return early.
 */
package com.bytedance.android.input.keyboard.translation

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.common.Preferences
import com.bytedance.android.input.keyboard.tooltip.ImeTooltipSource
import com.bytedance.common_biz.ui.tooltip.ImeTooltipCancelReason
import com.bytedance.common_biz.ui.tooltip.ImeTooltipClickTarget
import com.bytedance.common_biz.ui.tooltip.ImeTooltipContent
import com.bytedance.common_biz.ui.tooltip.ImeTooltipListener
import com.bytedance.common_biz.ui.tooltip.ImeTooltipOptions
import com.bytedance.common_biz.ui.tooltip.ImeTooltipStyle
import com.bytedance.common_biz.ui.tooltip.ImeTooltipSubmitResult
import com.bytedance.common_biz.ui.tooltip.ImeTooltipTiming

import coroutine.cancelScope
import coroutine.createScope
import dimens.dp
import dimens.dpToPx
import dimens.setTextSizeDp
import textfilter.CodePointLengthFilter
import tooltips.ImeTooltipRequest
import tooltips.ImeTooltips
import translate.ToolbarPrefs
import translate.TranslationController
import translate.TranslationLanguages
import translate.TranslationRepository
import translate.TranslationService

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class TranslationPanel(
    context: Context,
    private val onSourceChanged: (String) -> Unit,
    private val onDismiss: () -> Unit,
    languageSink: (String) -> Unit,
    sessionHandler: suspend (String) -> Unit,
    private val onAnalytics: (String, String?) -> Unit,
    private val onSourceCommit: (String) -> Unit,
    sessionHost: () -> Boolean,
) : LinearLayout(context) {
    /**
     * Coroutine scope passed to TranslationController and cancelled in release after the
     * controller has been released.
     */
    private val scope = createScope()
    /**
     * Rounded card that holds the header, the source viewport and the language container, stacked
     * vertically.
     */
    private val container = LinearLayout(context)
    /**
     * Inflated without attaching (attachToRoot is false) because it is added to sourceViewport
     * below, not to container.
     */
    private val sourceEdit: TranslationSourceEditText =
        LayoutInflater.from(context).inflate(
            R.layout.view_translation_source,
            container,
            false,
        ) as TranslationSourceEditText
    /**
     * Scroll viewport around the source field. Its own measuring sizes it to one to three lines of
     * text while its height is WRAP_CONTENT, so text beyond three lines scrolls.
     */
    private val sourceViewport = object : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // A fixed height (0 when expanded, or an interpolated value during animation) takes
            // the normal measure path unchanged.
            val paramsHeight = layoutParams?.height
            if (paramsHeight != LayoutParams.WRAP_CONTENT) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }

            // Measures with an unspecified height first, so the edit text is laid out at the real
            // width and measureSourceHeight can read an up-to-date line count.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val desiredHeight = measureSourceHeight()
            // Remeasures at exactly the desired height, clipped by the parent's limit through
            // resolveSize. With an AT_MOST limit of 80px and a desired 141px, the viewport gets
            // 80px.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    resolveSize(desiredHeight, heightMeasureSpec),
                    MeasureSpec.EXACTLY,
                ),
            )
        }
    }.apply {
        // Fill-viewport stretches the edit text to the viewport height when the content is
        // shorter, so taps anywhere in the box land on the field.
        isFillViewport = true
        isFocusable = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isSmoothScrollingEnabled = false
        addView(
            sourceEdit,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    private val languageLabel = TextView(context)
    private val loadingIndicator = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
    private val toolIcon = ImageView(context)
    private val chevronIcon = ImageView(context)
    private val closeLabel = TextView(context)
    private val retryLabel = TextView(context)
    private val headerRow = LinearLayout(context)
    /**
     * Sits in a 0.5dp-high strip at the bottom of the header. It paints the header color first and
     * then the divider color over the bottom 0.5dp.
     */
    private val headerDivider = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(getColor(R.color.translation_header_bg))
            paint.color = getColor(R.color.translation_header_divider)
            // Colors are resolved on every draw, so invalidating this view (as rebuildLanguageList
            // does) picks up newly resolved color resources.
            canvas.drawRect(0f, height - resources.dpToPx(0.5f), width.toFloat(), height.toFloat(), paint)
        }
    }
    private val languageContainer = FrameLayout(context)
    /**
     * The controller gets the scope, a repository built on TranslationService, error reporting
     * through showError, the language sink, the initial language, a saver for language changes,
     * the session host check, a language-change callback and a session callback.
     */
    private val translationController = TranslationController(
        scope,
        TranslationRepository(TranslationService()::translate),
        ::showError,
        languageSink,
        run {
            // Reads the saved language code, using the default language's code when nothing is
            // stored.
            val savedCode: String = Preferences.get(
                TranslationLanguages.DEFAULT_LANGUAGE.code,
                "toolbar_translation_language",
            )
            // A stored code that no longer matches any entry in LANGUAGES falls back to the
            // default language instead of failing.
            TranslationLanguages.LANGUAGES.firstOrNull { it.code == savedCode }
                ?: TranslationLanguages.DEFAULT_LANGUAGE
        },
        ToolbarPrefs::saveTranslationLanguage,
        sessionHost,
        { updateLanguageViews() },
        { text: String ->
            if (!destroyed) {
                // The session callback is dropped once the panel is destroyed, so work finishing
                // after release does not reach sessionHandler.
                sessionHandler(text)
            }
        },
    )

    private fun getColor(colorRes: Int): Int =
        ContextCompat.getColor(context, colorRes)

    /**
     * Created on first access and then reused. It edits the source field's own text, so input sent
     * through it appears in the panel rather than in the host app's field.
     */
    val inputConnection: InputConnection by lazy {
        sourceEdit.onCreateInputConnection(EditorInfo()) ?: BaseInputConnection(sourceEdit, true)
    }

    /**
     * The tooltip currently shown by showError, or null. While it is non-null, new errors are
     * ignored.
     */
    private var pendingError: PendingError? = null
    /**
     * Set after the user dismisses a length error while the text is still over the limit. It stops
     * further length tooltips, and only release clears it.
     */
    private var suppressLengthError = false
    /**
     * The running expand/collapse animation. Non-null only between start and end or cancellation.
     */
    private var animator: ValueAnimator? = null
    /**
     * True while the language grid is open. Every visibility, alpha and accessibility choice below
     * depends on it.
     */
    private var expanded = false
    var destroyed = false
    /**
     * Written from the focus listener and release. Marked volatile so a read on another thread
     * sees the latest write.
     */
    @Volatile
    var hasSourceFocus = false

    init {
        orientation = VERTICAL
        isFocusableInTouchMode = true
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        // The bottom padding is 3dp smaller than the other sides.
        setPadding(dp(12f), dp(12f), dp(12f), dp(9f))
        setBackgroundResource(R.color.navigation_bar_normal)

        container.orientation = VERTICAL
        // Clipping to the outline makes children follow the 10dp rounded corners of the
        // GradientDrawable background.
        container.clipToOutline = true
        container.background = GradientDrawable().apply {
            cornerRadius = dp(10f).toFloat()
            setColor(this@TranslationPanel.getColor(R.color.translation_card_bg))
        }
        addView(container, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        headerRow.apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), 0, dp(14f), 0)
            setBackgroundResource(R.color.translation_header_bg)
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // Tapping the language group, or anywhere else in the header row (set below),
                    // opens or closes the language grid.
                    setOnClickListener { toggleExpanded() }
                    addView(
                        FrameLayout(context).apply {
                            addView(
                                toolIcon.apply {
                                    setImageResource(R.drawable.ic_translation_tool)
                                },
                                FrameLayout.LayoutParams(dp(18f), dp(18f), Gravity.CENTER),
                            )
                            addView(
                                loadingIndicator.apply {
                                    isIndeterminate = true
                                    // Tint is cleared after setting the drawable so the drawable's
                                    // own colors are used.
                                    indeterminateDrawable = AppCompatResources.getDrawable(context, R.drawable.progress_translation_loading)
                                    indeterminateTintList = null
                                    visibility = GONE
                                    contentDescription = context.getString(R.string.translation_loading)
                                },
                                FrameLayout.LayoutParams(dp(18f), dp(18f), Gravity.CENTER),
                            )
                        },
                        LinearLayout.LayoutParams(dp(18f), dp(18f)),
                    )
                    addView(
                        languageLabel.apply {
                            setTextSizeDp(13f)
                            TextViewCompat.setLineHeight(this, dp(18.2f))
                            includeFontPadding = false
                            gravity = Gravity.CENTER_VERTICAL
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                            marginStart = dp(3f)
                        },
                    )
                    addView(
                        chevronIcon.apply {
                            setImageResource(R.drawable.ic_translation_chevron)
                        },
                        LinearLayout.LayoutParams(dp(18f), dp(18f)).apply { marginStart = dp(1f) },
                    )
                },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
            )
            // Zero-width spacer with weight 1 that pushes the retry and close labels to the end of
            // the row.
            addView(View(context), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        retryLabel.apply {
                            text = context.getString(R.string.translation_retry)
                            setTextSizeDp(13f)
                            TextViewCompat.setLineHeight(this, dp(18.2f))
                            includeFontPadding = false
                            gravity = Gravity.CENTER
                            visibility = GONE
                            // A manual retry records a "retry" event with the current language
                            // code before translating again.
                            setOnClickListener {
                                onAnalytics.invoke("retry", translationController.currentLanguage.code)
                                translationController.translate()
                            }
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                            marginEnd = dp(10f)
                        },
                    )
                    addView(
                        closeLabel.apply {
                            text = context.getString(R.string.translation_close_label)
                            setTextSizeDp(13f)
                            TextViewCompat.setLineHeight(this, dp(18.2f))
                            includeFontPadding = false
                            gravity = Gravity.CENTER_VERTICAL or Gravity.END
                            contentDescription = context.getString(R.string.translation_close)
                            setOnClickListener { onDismiss() }
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
                    )
                },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
            )
            // The header itself also toggles, so taps between the controls do the same as tapping
            // the language group.
            setOnClickListener { toggleExpanded() }
        }
        container.addView(
            FrameLayout(context).apply {
                // The header and divider share one 36dp frame, and the divider overlays the
                // header's bottom edge.
                addView(headerRow, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                addView(
                    headerDivider,
                    FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(0.5f), Gravity.BOTTOM),
                )
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36f)),
        )

        sourceEdit.apply {
            // Length-limit reports from the edit text are shown as INPUT_TOO_LONG, subject to the
            // suppression and single-tooltip checks in showError.
            onLengthLimit = { showError(TranslationError.INPUT_TOO_LONG) }
            // The code-point filter is appended to the filters already set on the field, so
            // existing ones stay in effect.
            val lengthFilter = CodePointLengthFilter(MAX_SOURCE_LENGTH) { notifyLengthLimit() }
            filters = filters.toMutableList().apply {
                add(lengthFilter)
            }.toTypedArray()
            setTextSizeDp(15f)
            setTextColor(getColor(R.color.ime_color_common_text_d9_color))
            setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
            // A translation starts only when the edit text reports that the text has settled, not
            // on every keystroke.
            onTextSettled = { translationController.translate() }
            // The editor action passes the whole current text, or an empty string when the text is
            // null.
            onEditorAction = { onSourceCommit(text?.toString().orEmpty()) }
            // Touching the field while the grid is open collapses it first. Returning false lets
            // the touch still reach the edit text.
            setOnTouchListener { _, _ ->
                if (expanded) {
                    toggleExpanded()
                }
                false
            }
            // Focus changes update the shared flag and then the hint, padding and hint color that
            // depend on it.
            setOnFocusChangeListener { _, hasFocus ->
                hasSourceFocus = hasFocus
                updateSourceHint()
            }
            // Reports every text change, unlike the settled callback, which only drives
            // translation.
            doAfterTextChanged { onSourceChanged(it?.toString().orEmpty()) }
        }
        container.addView(sourceViewport, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Starts collapsed with zero height. updateLayout and the animator set its real height.
        languageContainer.visibility = GONE
        container.addView(languageContainer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0))
        // Builds the first language list and applies all colors once during construction.
        rebuildLanguageList()
    }

    /**
     * Runs at most once because of the destroyed guard. After it, toggleExpanded and
     * rebuildLanguageList do nothing, and the panel is not reusable.
     */
    fun release() {
        if (destroyed) return

        destroyed = true
        // The animator is cancelled with its listeners removed first, so its end callback cannot
        // call updateLayout on a released panel.
        cancelAnimator()
        dismissPendingError()
        suppressLengthError = false
        (languageContainer.getChildAt(0) as? RecyclerView)?.stopScroll()
        // The controller's own released flag keeps release from running twice on it.
        if (!translationController.released) {
            translationController.released = true
            translationController.release()
        }
        // The scope is cancelled after the controller is released, so the controller's work is
        // stopped within the same call.
        cancelScope(scope)
        hasSourceFocus = false
        // Listeners are cleared so later events from the edit text cannot reach the controller or
        // the error path.
        sourceEdit.onTextSettled = null
        sourceEdit.onEditorAction = null
        sourceEdit.onLengthLimit = null
        sourceEdit.onFocusChangeListener = null
        sourceEdit.setOnTouchListener(null)
        sourceEdit.clearFocus()
    }

    /**
     * Applies the settled state for the current value of expanded without animation. It is used
     * directly when animation is skipped and at the end of an animation.
     */
    fun updateLayout() {
        // Expanded gives the grid heightForLines(3), about 93dp. Collapsed gives 0.
        languageContainer.layoutParams = languageContainer.layoutParams.apply {
            height = if (expanded) heightForLines(3) else 0
        }
        languageContainer.visibility = if (expanded) VISIBLE else GONE
        // The text is hidden with alpha rather than visibility so it keeps its layout and focus.
        sourceEdit.alpha = if (expanded) 0f else 1f
        sourceViewport.layoutParams = sourceViewport.layoutParams.apply {
            height = if (expanded) 0 else LayoutParams.WRAP_CONTENT
        }
        updateLanguageViews()
        // When collapsing, focus goes back to the field only if it had focus before, and a state
        // check is posted to the edit text.
        if (!expanded && hasSourceFocus) {
            sourceEdit.requestFocus()
            sourceEdit.postStateCheck()
        }
        // The cursor shows only when the field has focus and the grid is closed. toggleExpanded
        // hides it during the transition.
        sourceEdit.isCursorVisible = hasSourceFocus && !expanded
    }

    /**
     * pendingError is cleared before the dismiss action runs, so tooltip callbacks fired during
     * dismissal find no pending error.
     */
    private fun dismissPendingError() {
        val pending = pendingError ?: return
        pendingError = null
        pending.dismiss()
    }

    // Text still being composed does not count towards the length limit.
    private fun isOverLimit(): Boolean {
        val text = sourceEdit.text ?: return false
        val composingStart = BaseInputConnection.getComposingSpanStart(text)
        val composingEnd = BaseInputConnection.getComposingSpanEnd(text)
        // The composing length is used only when the span bounds are valid and ordered. Otherwise
        // all text counts.
        val composingLength = if (
            composingStart >= 0 && composingStart <= text.length &&
            composingStart <= composingEnd && composingEnd <= text.length
        ) {
            Character.codePointCount(text, composingStart, composingEnd)
        } else {
            0
        }
        // With 10,000 code points of which 3 are composing, 9,997 is below the limit and the text
        // is not over it.
        return Character.codePointCount(text, 0, text.length) - composingLength >= MAX_SOURCE_LENGTH
    }

    /**
     * Rebuilds the language RecyclerView and resolves the backgrounds, tints and text colors again
     * from resources. Scroll position carries over from the previous list.
     */
    fun rebuildLanguageList() {
        if (destroyed) return

        // A running animation is cancelled and its end state applied at once, so the new list is
        // not resized mid-animation.
        if (animator != null) {
            cancelAnimator()
            updateLayout()
        }
        setBackgroundResource(R.color.navigation_bar_normal)
        container.background = GradientDrawable().apply {
            cornerRadius = dp(10f).toFloat()
            setColor(this@TranslationPanel.getColor(R.color.translation_card_bg))
        }
        headerRow.setBackgroundResource(R.color.translation_header_bg)
        headerDivider.invalidate()
        // The old list's layout state is saved before it is replaced and restored on the new list
        // further down.
        val oldList = languageContainer.getChildAt(0) as? RecyclerView
        val savedState = oldList?.layoutManager?.onSaveInstanceState()
        oldList?.stopScroll()
        // Three languages per row. With 8 languages there are 3 rows, the last holding 2.
        val rows = TranslationLanguages.LANGUAGES.chunked(3)
        val textColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(getColor(R.color.ime_color_primary), getColor(R.color.ime_color_common_text_d9_color)),
        )
        val list = LayoutInflater.from(context).inflate(
            R.layout.view_translation_languages,
            languageContainer,
            false,
        ) as RecyclerView
        // Each build creates a new layout manager and adapter. The adapter reads controller state
        // each time it binds, so notifyDataSetChanged refreshes the selection.
        list.layoutManager = LinearLayoutManager(list.context).apply {
            isSmoothScrollbarEnabled = true
        }
        // Without an item animator, notifyDataSetChanged redraws the selected cell at once with no
        // change animation.
        list.itemAnimator = null
        list.isNestedScrollingEnabled = false
        list.setWillNotDraw(false)
        list.scrollBarSize = dp(2f)
        // Each row holder has three cells. Binding fills them from one chunk of languages.
        list.adapter = object : RecyclerView.Adapter<LanguageViewHolder>() {
            override fun getItemCount(): Int = rows.size

            override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
                holder.languageViews.forEachIndexed { index, view ->
                    val language = rows[position].getOrNull(index)
                    // Missing cells in a short last row are INVISIBLE, not GONE, so the remaining
                    // cells keep one-third width.
                    view.visibility = if (language == null) View.INVISIBLE else View.VISIBLE
                    view.text = language?.displayName ?: ""
                    // The selected state drives the text color list, giving the current language
                    // the primary color.
                    view.isSelected = language != null && language == translationController.currentLanguage
                    view.setOnClickListener(
                        if (language != null) {
                            View.OnClickListener {
                                translationController.setLanguage(language)
                                toggleExpanded()
                            }
                        } else {
                            null
                        },
                    )
                }
            }

            // Each row is 34dp high, with three equal-weight cells and an inset 0.5dp divider
            // along the bottom.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
                val item = FrameLayout(list.context)
                item.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34f))
                val row = LinearLayout(list.context)
                val cells = ArrayList<TextView>(3)
                repeat(3) {
                    val cell = TextView(list.context).apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        includeFontPadding = false
                        setPadding(dp(14f), 0, dp(12f), 0)
                        setTextSizeDp(14f)
                        TextViewCompat.setLineHeight(this, dp(22f))
                        // Pressed and focused cells show the pressed color. All other states use a
                        // transparent color.
                        background = StateListDrawable().apply {
                            addState(
                                intArrayOf(android.R.attr.state_pressed),
                                ColorDrawable(getColor(R.color.translation_language_pressed)),
                            )
                            addState(
                                intArrayOf(android.R.attr.state_focused),
                                ColorDrawable(getColor(R.color.translation_language_pressed)),
                            )
                            addState(intArrayOf(), ColorDrawable(0))
                        }
                        setTextColor(textColors)
                    }
                    row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                    cells.add(cell)
                }
                item.addView(
                    row,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                val divider = View(list.context)
                divider.setBackgroundResource(R.color.translation_list_divider)
                item.addView(
                    divider,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(0.5f), Gravity.BOTTOM).apply {
                        marginStart = dp(12f)
                        marginEnd = dp(12f)
                    },
                )
                return LanguageViewHolder(item, cells)
            }
        }
        // The old list is replaced outright, so languageContainer always holds at most one child,
        // the list at index 0.
        languageContainer.removeAllViews()
        languageContainer.addView(list)
        // Scroll position is restored only when an earlier list existed.
        if (savedState != null) {
            list.layoutManager?.onRestoreInstanceState(savedState)
        }
        loadingIndicator.indeterminateDrawable =
            AppCompatResources.getDrawable(context, R.drawable.progress_translation_loading)
        sourceEdit.setTextColor(getColor(R.color.ime_color_common_text_d9_color))
        updateSourceHint()
        languageLabel.setTextColor(getColor(R.color.translation_nav_text))
        closeLabel.setTextColor(getColor(R.color.translation_nav_text))
        retryLabel.setTextColor(getColor(R.color.ime_color_primary))
        val iconTint = ColorStateList.valueOf(getColor(R.color.translation_icon_tint))
        toolIcon.imageTintList = iconTint
        chevronIcon.imageTintList = iconTint
        updateLanguageViews()
    }

    /**
     * Syncs the label, chevron, close label and accessibility state with expanded and the current
     * language. It also runs as the controller's language callback, and it ends by rebinding every
     * row.
     */
    private fun updateLanguageViews() {
        languageLabel.text = translationController.currentLanguage.displayName
        languageLabel.contentDescription = context.getString(
            if (expanded) R.string.translation_collapse_languages else R.string.translation_choose_languages,
        )
        chevronIcon.rotation = if (expanded) 180f else 0f
        // The close label's parent also holds the retry label, so both hide while the grid is
        // open.
        val closeLabelView = closeLabel.parent as? View
        if (closeLabelView != null) {
            closeLabelView.alpha = if (!expanded) 1f else 0f
            closeLabelView.visibility = if (expanded) GONE else VISIBLE
            closeLabelView.importantForAccessibility = if (expanded) {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
        }
        closeLabel.isClickable = !expanded
        retryLabel.isClickable = !expanded
        // The grid is hidden from accessibility services while collapsed, so its zero-height rows
        // are not announced.
        languageContainer.importantForAccessibility = if (expanded) {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        (languageContainer.getChildAt(0) as? RecyclerView)?.adapter?.notifyDataSetChanged()
    }

    /**
     * With focus the field uses 14dp side padding and the source hint in a faint color. Without
     * focus it uses 16dp and the resume hint in the primary color.
     */
    private fun updateSourceHint() {
        val horizontalPadding = dp(if (hasSourceFocus) 14f else 16f)
        sourceEdit.setPadding(horizontalPadding, dp(12f), horizontalPadding, dp(12f))
        sourceEdit.setSourceHint(
            context.getString(
                if (hasSourceFocus) R.string.translation_source_hint else R.string.translation_resume_hint,
            ),
        )
        sourceEdit.setHintTextColor(
            getColor(if (hasSourceFocus) R.color.text_color_black_white_25 else R.color.ime_color_primary),
        )
    }

    /**
     * Shows one auto-dismissing tooltip per error. It is skipped for a suppressed length error,
     * while another tooltip is pending, or when the panel is not attached.
     */
    fun showError(error: TranslationError) {
        if (error == TranslationError.INPUT_TOO_LONG && suppressLengthError) {
            return
        }
        if (pendingError != null || !isAttachedToWindow) return
        // No tooltip is shown when this reference is null.
        val host = com.airbnb.lottie.v_2.b_3 ?: return

        val resId = when (error) {
            TranslationError.NETWORK -> R.string.translation_network_error
            TranslationError.SERVICE, TranslationError.RATE_LIMIT -> R.string.translation_service_error
            // With the "auto" language, an unsupported-language error is shown as a detection
            // failure.
            TranslationError.UNSUPPORTED_LANGUAGE -> if (translationController.currentLanguage.code == "auto") {
                R.string.translation_detection_error
            } else {
                R.string.translation_unsupported_error
            }
            TranslationError.INPUT_TOO_LONG -> R.string.translation_length_error
            TranslationError.SENSITIVE_TEXT -> R.string.translation_sensitive_error
        }
        // Only network, service and rate-limit errors offer retry on the tooltip.
        val retryable = error == TranslationError.NETWORK ||
            error == TranslationError.SERVICE ||
            error == TranslationError.RATE_LIMIT
        // The dismiss action of the pending entry closes the tooltip through host.
        // dismissPendingError uses it.
        val pending = PendingError(error) {
            host.dismiss()
        }
        // The pending entry is stored before the tooltip is requested, so a second showError in
        // the meantime is ignored.
        pendingError = pending
        // The tooltip closes by itself after 2,400 ms unless dismissed or replaced earlier.
        ImeTooltips.show(
            ImeTooltipRequest(
                source = ImeTooltipSource.TRANSLATION_ERROR,
                content = ImeTooltipContent(
                    style = ImeTooltipStyle.ICON_TEXT,
                    message = context.getString(resId),
                    iconRes = R.drawable.ic_translation_tool,
                ),
                options = ImeTooltipOptions(
                    timing = ImeTooltipTiming(
                        dismissDelayMillis = 2_400L,
                    ),
                    retryable = retryable,
                    enterAction = false,
                ),
                listener = object : ImeTooltipListener {
                    override fun onDisplayed(style: ImeTooltipStyle, position: Int) {
                    }
                    // A length tooltip the user dismissed while the text is still over the limit
                    // turns on suppression, so the same error does not appear again each time the
                    // limit is hit.
                    override fun onCancelled(style: ImeTooltipStyle, reason: ImeTooltipCancelReason) {
                        if (
                            pendingError == pending &&
                            pending.error == TranslationError.INPUT_TOO_LONG &&
                            reason == ImeTooltipCancelReason.DISMISSED &&
                            isOverLimit()
                        ) {
                            suppressLengthError = true
                        }
                        // Each callback clears pendingError only if it still points to this
                        // tooltip, so a newer error's tooltip is never cleared by an older one.
                        if (pendingError == pending) {
                            pendingError = null
                        }
                    }
                    // Retrying is ignored for non-retryable errors, after release, or when this
                    // tooltip is no longer the current one.
                    override fun onClicked(target: ImeTooltipClickTarget, style: ImeTooltipStyle) {
                        if (!retryable || destroyed || pendingError != pending) {
                            return
                        }
                        val text = translationController.currentLanguage.code
                        onAnalytics.invoke("retry", text)
                        translationController.translate()
                    }
                    override fun onDismissed(style: ImeTooltipStyle) {
                        if (pendingError == pending) {
                            pendingError = null
                        }
                    }
                    // Accepted or replaced submissions keep the entry. Any other result clears it.
                    override fun onSubmitted(result: ImeTooltipSubmitResult) {
                        if (
                            result != ImeTooltipSubmitResult.ACCEPTED &&
                            result != ImeTooltipSubmitResult.REPLACED &&
                            pendingError == pending
                        ) {
                            pendingError = null
                        }
                    }
                    override fun onShown(style: ImeTooltipStyle) {
                    }
                    override fun onHidden(style: ImeTooltipStyle) {
                        if (pendingError == pending) {
                            pendingError = null
                        }
                    }
                    override fun onUpdated(style: ImeTooltipStyle) {
                    }
                },
            ),
        )
    }

    /**
     * Height the collapsed viewport should take: the line-based height for one to three lines, or
     * the real text height when that is larger.
     */
    private fun measureSourceHeight(): Int {
        val layout = sourceEdit.layout
        // A missing layout counts as one line. Any count above 3 is clamped to 3.
        val lines = (layout?.lineCount ?: 1).coerceIn(1, 3)
        // Real content height, including the compound padding, counts only up to three lines.
        // Beyond that the line-based height caps the viewport and the rest scrolls.
        val contentHeight = layout
            ?.takeIf { it.lineCount <= 3 }
            ?.let { it.height + sourceEdit.compoundPaddingTop + sourceEdit.compoundPaddingBottom }
            ?: 0
        // With 2 lines, heightForLines gives 70dp, and a taller layout measurement wins instead.
        return max(heightForLines(lines), contentHeight)
    }

    /**
     * Clears the field before cancelling, so the field no longer refers to an animator that is
     * being torn down.
     */
    private fun cancelAnimator() {
        val animator = animator ?: return
        this.animator = null
        // Listeners are removed before cancel, so doOnEnd does not run for a cancelled animation.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.cancel()
    }

    /**
     * Flips expanded. With animation it interpolates from whatever state is on screen, so
     * reversing mid-animation continues smoothly. Without it, updateLayout applies the end state
     * at once.
     */
    private fun toggleExpanded(animated: Boolean = true) {
        if (destroyed) return

        // A WRAP_CONTENT height is negative, so the measured height on screen is used as the start
        // instead.
        val startSourceHeight = sourceViewport.layoutParams.height.takeIf { it >= 0 }
            ?: sourceViewport.height
        val startTargetHeight = languageContainer.layoutParams.height
        val startChevronRotation = chevronIcon.rotation
        // Start values are captured before cancelAnimator, so an interrupted animation starts from
        // its current frame, not from the settled state.
        val startCloseAlpha = closeLabel.parent.let { it as? View }?.alpha ?: 1f
        cancelAnimator()
        // The "more_direction" event is recorded only when opening the grid.
        if (!expanded) {
            onAnalytics.invoke("more_direction", null)
        }
        expanded = !expanded
        if (!expanded) {
            (languageContainer.getChildAt(0) as? RecyclerView)?.stopScroll()
        }
        // The cursor stays hidden during the transition. updateLayout sets its final visibility.
        sourceEdit.isCursorVisible = false
        sourceEdit.importantForAccessibility = if (expanded) {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
        updateLanguageViews()
        // Animation is skipped when not requested, when the panel is detached or not yet laid out,
        // or when system animator scaling is off.
        if (
            !animated ||
            !isAttachedToWindow ||
            !isLaidOut ||
            !ValueAnimator.areAnimatorsEnabled()
        ) {
            updateLayout()
            return
        }

        // When collapsing, the target is the measured one-to-three-line height. When expanding,
        // the source shrinks to 0.
        val endSourceHeight = if (expanded) 0 else measureSourceHeight()
        val endTargetHeight = if (expanded) {
            heightForLines(3)
        } else {
            0
        }
        // updateLanguageViews has already set the final rotation, so it is read here as the end
        // value and then reset to the start below.
        val endChevronRotation = chevronIcon.rotation
        val closeLabelView = closeLabel.parent as? View
        val endCloseAlpha = if (expanded) 0f else 1f
        val startTextAlpha = sourceEdit.alpha

        // Both views are forced visible during the animation because updateLanguageViews may have
        // set them GONE. updateLayout sets their final visibility at the end.
        languageContainer.visibility = VISIBLE
        chevronIcon.rotation = startChevronRotation
        closeLabelView?.visibility = VISIBLE
        closeLabelView?.alpha = startCloseAlpha
        // Runs 0 to 1 over 250 ms on an ease-in-out curve. Each frame interpolates every property
        // from its own start and end.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        this.animator = animator
        animator.duration = 250L
        animator.startDelay = 0L
        animator.interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)
        // With a source start of 141px, an end of 0 and fraction 0.5, the viewport height is 70.5,
        // which rounds to 71px.
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            sourceViewport.layoutParams = sourceViewport.layoutParams.apply {
                height = (startSourceHeight + (endSourceHeight - startSourceHeight) * fraction).roundToInt()
            }
            languageContainer.layoutParams = languageContainer.layoutParams.apply {
                height = (startTargetHeight + (endTargetHeight - startTargetHeight) * fraction).roundToInt()
            }
            // The text fades toward the same target as the close label: 0 when expanding, 1 when
            // collapsing.
            sourceEdit.alpha = startTextAlpha + (endCloseAlpha - startTextAlpha) * fraction
            chevronIcon.rotation = startChevronRotation + (endChevronRotation - startChevronRotation) * fraction
            closeLabelView?.alpha = startCloseAlpha + (endCloseAlpha - startCloseAlpha) * fraction
        }
        // Only a normal end reaches here. It clears the field and settles the layout for the new
        // state.
        animator.doOnEnd {
            this.animator = null
            updateLayout()
        }
        animator.start()
    }

    /**
     * Copies the source field's selection and the text around it into the keyboard's start
     * parameters.
     */
    fun fillInputParams(params: KeyboardJni.StartInputViewParams) {
        val text = sourceEdit.text?.toString() ?: ""
        // Selection indices are clamped to the text, so -1 (no selection) becomes 0.
        val cursorStart = sourceEdit.selectionStart.coerceIn(0, text.length)
        val cursorEnd = sourceEdit.selectionEnd.coerceIn(0, text.length)
        params.selection_start = cursorStart
        params.selection_end = cursorEnd
        // A reversed selection is handled with min and max. For "hello" with selection 4 to 1, the
        // text before is "h" and the text after is "o".
        params.cursorBefore = text.substring(0, min(cursorStart, cursorEnd))
        params.cursorAfter = text.substring(maxOf(cursorStart, cursorEnd))
    }

    /**
     * Releasing on detach makes the panel single-use. Reattaching does not restore it.
     */
    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    /**
     * The error kind is kept so the cancel callback can tell a length error apart.
     */
    private class PendingError(
        val error: TranslationError,
        val dismiss: () -> Unit,
    )

    /**
     * The holder keeps its three cells so binding does not need to look them up again.
     */
    private class LanguageViewHolder(
        itemView: FrameLayout,
        val languageViews: List<TextView>,
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * heightForLines(1) is 83dp minus 36dp, which is 47dp. heightForLines(3) is 129dp minus 36dp,
     * which is 93dp. Each line adds 23dp.
     */
    companion object {
        private const val MAX_SOURCE_LENGTH = 10_000

        // Height of the given number of lines, minus the header height.
        private fun heightForLines(lines: Int): Int =
            dp((lines - 1) * 23f + 83f) - dp(36f)
    }
}
