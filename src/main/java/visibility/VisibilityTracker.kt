/*
 * Tracks whether this process shows anything: its started activities and the input view. The exit
 * check asks every process of the app, by an ordered broadcast that InstallReceiver answers,
 * whether it is visible; ExitCheckReceiver runs the exit only when all expected processes replied
 * in time and none is visible.
 */
package visibility

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.bytedance.android.input.basic.tools.ExitCheckReceiver
import kotlin.jvm.internal.Ref

object VisibilityTracker : Application.ActivityLifecycleCallbacks {
    val visibleActivities: MutableSet<String> = HashSet()

    /** True while the input view is shown. */
    @Volatile
    var visible = false

    @Volatile
    var exitPending = false

    /** Asks the processes [pids] whether they are visible, and calls [onExit] with them if none is. */
    fun checkExit(context: Context, pids: Set<Int>, timeoutMs: Long, onExit: (Set<Int>) -> Unit) {
        if (exitPending) return
        exitPending = true
        val callback = Ref.ObjectRef<((Set<Int>) -> Unit)?>().apply { element = onExit }
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            callback.element = null
            exitPending = false
        }
        val receiver = ExitCheckReceiver(callback, handler, timeout, SystemClock.uptimeMillis() + timeoutMs, pids)
        val intent = Intent(context.packageName + ".CHECK_EXIT_VISIBILITY").setPackage(context.packageName)
        // Each process adds its pid and may set visible; no reply leaves visible false.
        val extras = Bundle().apply { putBoolean("visible", false) }
        context.sendOrderedBroadcast(intent, null, receiver, handler, Activity.RESULT_OK, null, extras)
        handler.postDelayed(timeout, timeoutMs)
    }

    override fun onActivityStarted(activity: Activity) {
        visibleActivities.add(activity.javaClass.name + "@" + System.identityHashCode(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        visibleActivities.remove(activity.javaClass.name + "@" + System.identityHashCode(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
