/*
 * Shows a pill-shaped toast with a soft shadow around a message label and an undo label. The init
 * block inflates the layout, binds both text views and the root LinearLayout, and styles them. onDraw paints the rounded body inside a shadowInset margin that the
 * padding reserves on every side. dispatchTouchEvent turns down presses in that margin away.
 */
package com.bytedance.android.input.keyboard.CustomToolbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.camera.camera2.internal.compat.p_2
import androidx.camera.camera2.internal.compat.q

import ui.dp
import ui.setTextSizeSp

import com.bytedance.android.doubaoime.R
import com.bytedance.android.doubaoime.databinding.ViewCandidatePinToastBinding
import com.bytedance.android.input.basic.IAppGlobals

import touch.ViewTouchListener

class CandidatePinToastView(context: Context) : FrameLayout(context) {
    private val binding: ViewCandidatePinToastBinding
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This margin is used three ways: as the padding on each side, as the inset of the drawn body,
     * and as the cutoff for touches.
     */
    val shadowInset = 20.dp
    /**
     * Half of this height is the corner radius, so both ends of the pill are fully round.
     */
    val bodyHeight = 32.dp

    @ColorInt
    fun resolveColor(@ColorRes resId: Int): Int {
        return IAppGlobals.getColor(resId, context)
    }

    override fun onDraw(canvas: Canvas) {
        val inset = shadowInset.toFloat()
        // Example: with an inset of 20 and a view 72 high, the body runs from y 20 to y 52, which
        // is exactly bodyHeight tall.
        val bodyRect = RectF(inset, inset, width - inset, height - inset)
        paint.color = resolveColor(R.color.candidate_toast_bg)
        // The shadow of the rounded rect depends on the software layer type that init sets.
        paint.setShadowLayer(20.dp.toFloat(), 0f, 1.dp.toFloat(), resolveColor(R.color.candidate_toast_shadow))
        canvas.drawRoundRect(bodyRect, bodyHeight / 2f, bodyHeight / 2f, paint)
    }

    // 按下落在阴影留白区域时不处理该事件
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false for the down means this view receives none of the gesture's later
        // events, so the touch goes to whatever lies behind it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
            (ev.x < shadowInset || ev.x > width - shadowInset || ev.y < shadowInset || ev.y > height - shadowInset)
        ) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        const val DEFAULT_MESSAGE_RESOURCE = 0
    }

    /** Shows [message], with an Undo that runs [onUndo]. */
    fun show(message: CharSequence, onUndo: () -> Unit) {
        binding.candidateToastMessage.text = message
        binding.candidateToastUndo.setOnClickListener { onUndo() }
    }

    init {
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.view_candidate_pin_toast, this, false)
        addView(rootView)
        binding = ViewCandidatePinToastBinding.bind(rootView)
        val bodyContainer = binding.root
        val messageView = binding.candidateToastMessage
        val undoView = binding.candidateToastUndo
        // A ViewGroup skips onDraw by default, and without this line the pill and its shadow would
        // not be painted.
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // The padding keeps the children inside the shadow margin, so the content sits over the
        // drawn body.
        setPadding(shadowInset, shadowInset, shadowInset, shadowInset)
        // The view is clickable, so taps on the body are consumed here instead of passing through.
        isClickable = true

        bodyContainer.setPadding(12f.dp, 0, 12f.dp, 0)
        // The fixed bodyHeight matches the height of the pill drawn in onDraw.
        bodyContainer.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bodyHeight)
        listOf(messageView, undoView).forEach { view ->
            view.setTextSizeSp(13f)
            view.setTextColor(resolveColor(R.color.ime_color_common_text_d9_color))
        }
        // The typeface setup runs only on API 28 and later; older devices keep the default
        // typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            messageView.setTypeface(p_2.b(Typeface.DEFAULT))
            undoView.setTypeface(q.c(Typeface.DEFAULT))
        }
        // These lines override the 13sp size and the common text color set for both labels just
        // above.
        undoView.setTextSizeSp(11f)
        undoView.setTextColor(resolveColor(R.color.ime_color_primary))
        undoView.setPadding(8f.dp, 0, 8f.dp, 0)
        undoView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 22.dp).apply {
            leftMargin = 4.dp
        }
        undoView.background = GradientDrawable().apply {
            // An 11dp radius on a label 22dp tall gives it a fully rounded background.
            cornerRadius = 11.dp.toFloat()
            setColor(resolveColor(R.color.candidate_toast_undo_bg))
        }
        undoView.setOnTouchListener(ViewTouchListener(undoView))
    }
}
