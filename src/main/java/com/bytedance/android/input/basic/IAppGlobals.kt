/*
 * The app-wide globals: the Application and its context, which the Application fills at start,
 * and the shared log calls that the files make in several forms (instance, DEFAULT or static).
 */
package com.bytedance.android.input.basic

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.core.content.ContextCompat
import logging.ImeLog

object IAppGlobals {
    @JvmField
    val instance: IAppGlobals = this

    @JvmField
    val DEFAULT: IAppGlobals = this

    @JvmStatic
    lateinit var application: Application

    @JvmStatic
    val context: Context
        get() = application

    @JvmField
    val buildInfo = BuildInfo

    object BuildInfo {
        fun isDebuggable(): Boolean =
            (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    object DebugTools {
        fun isEnabled(): Boolean = buildInfo.isDebuggable()
    }

    fun isProjectMode(): Boolean = false

    /** Tells the app's offline-model receivers that the model was released. */
    fun notifyModelReleased() {
        application.sendBroadcast(Intent(MODEL_RELEASED).setPackage(application.packageName))
    }

    const val MODEL_RELEASED = "com.bytedance.android.doubaoime.OFFLINE_MODEL_OPERATION_RELEASED"

    fun getColor(resId: Int, context: Context = this.context): Int = ContextCompat.getColor(context, resId)

    fun log(tag: String, message: String) = info(tag, message)

    fun debug(tag: String, message: String) = ImeLog.debug(tag, message)

    fun info(tag: String, message: String) = ImeLog.info(tag, message)

    fun warn(tag: String, message: String) = ImeLog.warn(tag, message)

    fun error(tag: String, message: String) = ImeLog.error(tag, message)

    fun logInfo(tag: String, message: String) = info(tag, message)

    fun logWarning(tag: String, message: String) = warn(tag, message)

    fun logError(tag: String, message: String) = error(tag, message)
}
