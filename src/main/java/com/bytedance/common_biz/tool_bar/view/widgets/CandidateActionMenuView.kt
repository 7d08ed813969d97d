/*
 * Draws a rounded bubble with a pointer arrow behind a two-action menu (delete and pin toggle) and
 * sends taps out as CandidatePinAction values. The view keeps a shadowInset margin on every side
 * for the shadow. The bubble body sits below the arrow, and setArrowDown mirrors the drawing
 * vertically and shifts the inflated content so the arrow points down. bodyWidth sets the bubble
 * width and the touch area, and setArrowCenter clamps the arrow position within it. onDraw,
 * dispatchTouchEvent and setArrowDown must use the same geometry.
 */
package com.bytedance.common_biz.tool_bar.view.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import math.MathUtils
import units.DpUtils
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.common_biz.tool_bar.databinding.ViewCandidateActionMenuBinding
import touch.PressFeedbackTouchListener

class CandidateActionMenuView(context: Context) : FrameLayout(context) {
    companion object {
        @JvmField
        val DEFAULT_STATE = 0
    }

    private val binding: ViewCandidateActionMenuBinding
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bubblePath = Path()
    /**
     * Room around the bubble for the 20dp shadow blur; every drawing and hit-test coordinate is
     * offset by it.
     */
    val shadowInset = DpUtils.dpToPx(40)
    val arrowHeight = DpUtils.dpToPx(6)
    val bodyHeight = DpUtils.dpToPx(36)
    /**
     * Width of the bubble body, used for the path, the touch rectangle and the arrow clamp; only
     * this class can set it.
     */
    var bodyWidth = 0
        private set
    private var arrowCenterX = 0f
    private var arrowDown = false
    /**
     * The default handler ignores the selection.
     */
    var onActionSelected: (CandidatePinAction) -> Unit = { }

    /** Which actions the menu offers: pin or unpin, with or without delete. */
    var mode = CandidatePinMenuMode.PIN_AND_DELETE
        set(value) {
            field = value
            binding.primaryText.visibility = if (value.showDelete) VISIBLE else GONE
            binding.separatorView.visibility = if (value.showDelete && value.showPin) VISIBLE else GONE
            binding.secondaryText.visibility = if (value.showPin) VISIBLE else GONE
            binding.secondaryText.setText(if (value.isFixed) R.string.candidate_action_unpin else R.string.candidate_action_pin)
        }
    private var selected = false

    init {
        binding = ViewCandidateActionMenuBinding.inflate(LayoutInflater.from(context), this, true)
        setWillNotDraw(false)
        // A software layer lets the shadow layer on the paint render under the path, which
        // hardware rendering does not draw for shapes on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        DpUtils.setTextSizeDp(binding.primaryText, 15f)
        DpUtils.setTextSizeDp(binding.secondaryText, 15f)
        listOf(binding.primaryText, binding.secondaryText).forEach { text ->
            text.setPadding(DpUtils.dpToPx(16f), 0, DpUtils.dpToPx(16f), 0)
            text.setOnTouchListener(PressFeedbackTouchListener())
        }
        binding.separatorView.apply {
            val params = layoutParams
            // 0.5dp can round to 0px on low-density screens; the minimum of 1px keeps the divider
            // visible.
            params.width = DpUtils.dpToPx(0.5f).coerceAtLeast(1)
            params.height = DpUtils.dpToPx(17)
            layoutParams = params
        }
        // Delete reports CandidatePinAction.DELETE and pin reports PIN, or UNPIN in a fixed mode.
        binding.primaryText.setOnClickListener { onActionSelected(CandidatePinAction.DELETE) }
        binding.secondaryText.setOnClickListener {
            onActionSelected(if (mode.isFixed) CandidatePinAction.UNPIN else CandidatePinAction.PIN)
        }
        (binding.root.layoutParams as LayoutParams).leftMargin = shadowInset
        setArrowDown(false)
    }

    // The bubble is as wide as its content, with the shadow inset on every side.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        bodyWidth = getChildAt(0).measuredWidth
        setMeasuredDimension(bodyWidth + shadowInset * 2, shadowInset * 2 + arrowHeight + bodyHeight)
    }

    // Consume every touch that reaches the menu itself.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked. Returning false for a down outside the body lets the
        // gesture go to views beneath, while a gesture that starts inside the body keeps all of
        // its events.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val left = shadowInset.toFloat()
            val right = (shadowInset + bodyWidth).toFloat()
            // The hit area covers only the body and leaves out the arrow and the shadow. With the
            // default sizes in dp, arrow up gives top 46 and bottom 82, and arrow down gives top
            // 40 and bottom 76.
            val top = (shadowInset + if (arrowDown) 0 else arrowHeight).toFloat()
            val bottom = (shadowInset + bodyHeight + if (arrowDown) 0 else arrowHeight).toFloat()
            if (!RectF(left, top, right, bottom).contains(event.x, event.y)) return false
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = shadowInset.toFloat()
        // The path is always built with the arrow pointing up: the tip is at y = shadowInset and
        // the body starts one arrowHeight lower.
        val top = (shadowInset + arrowHeight).toFloat()
        val right = left + bodyWidth
        val bottom = top + bodyHeight
        val radius = DpUtils.dpToPxFloat(resources, 8f)
        // arrowCenterX is measured from the body's left edge.
        val arrowX = left + arrowCenterX
        val arrowWidth = DpUtils.dpToPxFloat(resources, 8f)
        bubblePath.reset()
        // The path runs clockwise from the top-left corner, rises to the tip between arrowX ±
        // arrowWidth, and rounds each corner with a quadratic curve of radius 8dp.
        bubblePath.moveTo(left + radius, top)
        bubblePath.lineTo(arrowX - arrowWidth, top)
        bubblePath.lineTo(arrowX, shadowInset.toFloat())
        bubblePath.lineTo(arrowX + arrowWidth, top)
        bubblePath.lineTo(right - radius, top)
        bubblePath.quadTo(right, top, right, top + radius)
        bubblePath.lineTo(right, bottom - radius)
        bubblePath.quadTo(right, bottom, right - radius, bottom)
        bubblePath.lineTo(left + radius, bottom)
        bubblePath.quadTo(left, bottom, left, bottom - radius)
        bubblePath.lineTo(left, top + radius)
        bubblePath.quadTo(left, top, left + radius, top)
        bubblePath.close()
        paint.color = ContextCompat.getColor(context, R.color.candidate_action_background)
        // The vertical offset is negated when the arrow points down, so after the flip below the
        // shadow still falls downward on screen.
        paint.setShadowLayer(DpUtils.dpToPxFloat(resources, 20f), 0f, DpUtils.dpToPxFloat(resources, if (arrowDown) -1f else 1f), ContextCompat.getColor(context, R.color.candidate_action_shadow))
        val save = canvas.save()
        if (arrowDown) {
            // Translating by the full view height and then scaling y by -1 maps y to height − y.
            // In dp, the height is 122, so the tip at 40 moves to 82 and the body moves to 40–76,
            // matching the hit area.
            canvas.translate(0f, (shadowInset * 2 + arrowHeight + bodyHeight).toFloat())
            canvas.scale(1f, -1f)
        }
        canvas.drawPath(bubblePath, paint)
        canvas.restoreToCount(save)
    }

    fun setArrowCenter(value: Float, inputChip: Boolean = false) {
        // The arrow stays at least 16dp from the left and, on the right, 16dp (input chip) or 18dp
        // from the edge. When the body is narrow, both limits fall to half the width. For example,
        // a 100dp body clamps to 16–82dp (16–84dp for a chip), and a 20dp body clamps to 10dp.
        val min = minOf(DpUtils.dpToPx(16).toFloat(), bodyWidth / 2f)
        val max = maxOf(min, bodyWidth.toFloat() - DpUtils.dpToPx(if (inputChip) 16 else 18))
        arrowCenterX = MathUtils.clamp(value, min, max)
        invalidate()
    }

    fun setArrowDown(down: Boolean) {
        arrowDown = down
        val child = getChildAt(0)
        // The first child is the inflated content. Its top margin puts it over the body, either
        // directly under the inset (arrow down) or below the arrow (arrow up), matching the body
        // position in onDraw and in the touch rectangle.
        val params = getChildAt(0).layoutParams as FrameLayout.LayoutParams
        params.topMargin = shadowInset + if (down) 0 else arrowHeight
        child.layoutParams = params
        invalidate()
    }
}
