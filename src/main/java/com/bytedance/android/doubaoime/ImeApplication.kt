/*
 * The app's start: fills IAppGlobals and registers the services that the code marks @ServiceImpl
 * or @DowngradeImpl in the one service registry.
 */
package com.bytedance.android.doubaoime

import android.app.Application
import com.bytedance.android.input.basic.IAppGlobals
import services.SafeServiceManager

class ImeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        IAppGlobals.application = this
        SERVICES.forEach { SafeServiceManager.register(it) }
    }

    companion object {
        private val SERVICES = listOf<Class<*>>()
    }
}
