/*
 * Builds the benchmark SDK's start configurations: an init configuration from the app's package
 * info, the device model and a given device id, and a strategy bundle carrying the app id as its
 * group.
 */
package benchconfig

import android.os.Build
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.bytedance.android.input.basic.IAppGlobals
import com.evnoza.ByteBenchConfiguration
import java.io.File

/** The configurations the benchmark SDK and its strategy start with. */
object ByteBenchUtils {
    /**
     * Serves as the SDK's aid and, widened to Long, as the strategy bundle's group_id.
     */
    const val APP_ID = 401734

    fun buildInitConfig(deviceId: String): ByteBenchConfiguration {
        val context = IAppGlobals.context
        // Flags 0 request only the basic package info; only the version name and version code are
        // read from it.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return ByteBenchConfiguration(
            context = context,
            deviceModel = Build.MODEL,
            aid = APP_ID,
            appName = context.packageName,
            appVersion = info.versionName.orEmpty(),
            updateVersionCode = PackageInfoCompat.getLongVersionCode(info),
            did = deviceId,
            workspace = File(context.filesDir, "bytebench").path,
            baseUrl = "https://ime.example",
            isOpenDebugTools = IAppGlobals.DebugTools.isEnabled(),
        )
    }

    /** The strategy's task group is the app's. */
    fun buildStrategyConfig(): Bundle = Bundle().apply { putLong("group_id", APP_ID.toLong()) }
}
