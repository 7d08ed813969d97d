/* Stand-in for the ByteBench SDK's app-log center: events go to the app's IBTCHApplog, if any. */
package com.evnoza.center

import com.evnoza.BTCHServiceManager
import org.json.JSONObject

object BXAppLogCenter {
    @JvmStatic
    fun onEvent(event: String, data: JSONObject) = BTCHServiceManager.onEventReport(event, data)
}
