package touch

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Dims the touched view while it is pressed; the touch still goes on to its click listener. */
open class PressFeedbackTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.alpha = PRESSED_ALPHA
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
        }
        return false
    }

    companion object {
        const val PRESSED_ALPHA = 0.5f
    }
}
