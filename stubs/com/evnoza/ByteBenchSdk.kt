/*
 * Stand-in for the ByteBench SDK's configuration types and service interfaces, which no registry
 * serves: the settings the SDK starts with, the key-value bundle its device info is written into,
 * and the optional services the app may register for it.
 */
package com.evnoza

import android.content.Context
import org.json.JSONObject

data class ByteBenchConfiguration(
    val context: Context,
    val deviceModel: String,
    val aid: Int,
    val appName: String,
    val appVersion: String,
    val updateVersionCode: Long,
    val did: String,
    val uid: String = "",
    val status: Int = 0,
    val logLevel: Byte = 4,
    val isOpenRuntimeDecision: Boolean = true,
    val workspace: String,
    val baseUrl: String,
    val libraInfo: Map<String, String> = emptyMap(),
    val isOpenDebugTools: Boolean = false,
    val isLowDiskMemory: Boolean = false,
)

/** Named values of any of the SDK's kinds. */
class ByteBenchBundle {
    val values = LinkedHashMap<String, Any?>()

    fun setLong(key: String, value: Long) = values.put(key, value)

    fun setInt(key: String, value: Int) = values.put(key, value)

    fun setFloat(key: String, value: Float) = values.put(key, value)

    fun setDouble(key: String, value: Double) = values.put(key, value)

    fun setString(key: String, value: String?) = values.put(key, value)

    fun getNumber(key: String): Number? = values[key] as? Number
}

interface IBTCHConfiguration {
    fun getByteBenchConfig(): ByteBenchConfiguration?
}

/** Holds the app's configuration service, when there is one. */
interface IByteBenchConfiguration {
    fun getOrNull(): IBTCHConfiguration?
}

interface IBTCHApplog {
    fun onEvent(tag: String, data: JSONObject)
}

interface IBTCHSlardar {
    fun onException(e: Throwable)
}

interface IBTCHNetTag {
    fun getNetTag(): Map<String, String>?
}

/** The SDK's monitor; the stand-in keeps nothing to monitor. */
object BXMonitorCenter {
    @JvmStatic
    fun init(context: Context?) = Unit
}
