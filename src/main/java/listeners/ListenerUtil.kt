package listeners

import android.view.View

/** A layout-change listener of which a view keeps one at a time. */
interface SingleInstanceListener : View.OnLayoutChangeListener

object ListenerUtil {
    fun isSingleInstance(listener: View.OnLayoutChangeListener): Boolean = listener is SingleInstanceListener
}
