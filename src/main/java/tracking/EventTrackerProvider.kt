package tracking

import com.bytedance.android.input.basic.applog.api.IAppLog
import org.json.JSONObject

/** The tracker that the reporters send their events through: IAppLog. */
object EventTrackerProvider {
    fun interface EventTracker {
        fun track(event: String, params: Map<String, Any?>, immediate: Boolean)
    }

    var tracker = EventTracker { event, params, _ -> IAppLog.onEvent(event, JSONObject(params)) }
}
