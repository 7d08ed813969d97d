/*
 * Reports whether the active network is connected, through the deprecated activeNetworkInfo;
 * having no active network counts as unavailable.
 */
package com.bytedance.common.utility

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** Whether the active network is connected. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
