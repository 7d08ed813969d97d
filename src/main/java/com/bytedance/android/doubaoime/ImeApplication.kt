/*
 * The app's start: fills IAppGlobals, registers the services that the code marks @ServiceImpl or
 * @DowngradeImpl in the one service registry, and starts the app-wide parts.
 */
package com.bytedance.android.doubaoime

import android.app.Application
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.data_storage.api.ImeFileSystem
import com.bytedance.android.input.basic.data_storage.impl.ImeFileSystemImpl
import com.bytedance.android.input.byte_bench.impl.ImeByteBenchServiceImpl
import com.bytedance.android.input.download.resource.impl.EffectPlatformResourceDownloadService
import com.bytedance.common.ad_test.experiment.TextOrganizationLinkOptAutoExposure
import com.bytedance.android.input.common.asr.sdkImpl.context.AsrGlobalContextService
import com.bytedance.android.input.speech.offline_model.impl.OfflineAsrModelHandle
import com.evnoza.BTCHConfigDowngrade
import services.SafeServiceManager
import visibility.VisibilityTracker

class ImeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        IAppGlobals.application = this
        SERVICES.forEach { SafeServiceManager.register(it) }
        registerActivityLifecycleCallbacks(VisibilityTracker)
        ImeFileSystem.instance.calculate()
        exitOnceReplaced()
    }

    /**
     * The first start after the app was replaced by another version exits, once no process of the
     * app is visible, so that the next start runs the new version throughout.
     */
    private fun exitOnceReplaced() {
        val version = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val last = prefs.getLong(KEY_VERSION, version)
        prefs.edit().putLong(KEY_VERSION, version).apply()
        if (last != version) {
            VisibilityTracker.checkExit(this, setOf(Process.myPid()), EXIT_CHECK_TIMEOUT_MS) { pids ->
                pids.forEach(Process::killProcess)
            }
        }
    }

    companion object {
        private const val PREFS = "ime_app"
        private const val KEY_VERSION = "last_version_code"
        private const val EXIT_CHECK_TIMEOUT_MS = 3000L

        private val SERVICES = listOf<Class<*>>(
            ImeFileSystemImpl::class.java,
            OfflineAsrModelHandle::class.java,
            AsrGlobalContextService::class.java,
            ImeByteBenchServiceImpl::class.java,
            BTCHConfigDowngrade::class.java,
            TextOrganizationLinkOptAutoExposure::class.java,
            EffectPlatformResourceDownloadService::class.java,
        )
    }
}
