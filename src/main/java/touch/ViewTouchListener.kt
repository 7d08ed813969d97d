package touch

import android.view.View

/** Press feedback for [view] alone, whichever view the touch is reported for. */
class ViewTouchListener(private val view: View) : PressFeedbackTouchListener() {
    override fun onTouch(view: View, event: android.view.MotionEvent): Boolean = super.onTouch(this.view, event)
}
