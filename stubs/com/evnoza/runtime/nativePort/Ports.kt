/*
 * Stand-in for the ByteBench SDK's native runtime ports, which are not rebuilt. The native scoring
 * library is replaced by ByteBenchStrategy's Java scoring; the asynchronous init collects the
 * device info into the repository when the collection experiment allows it.
 */
package com.evnoza.runtime.nativePort

import com.bytedance.keva.Keva
import com.evnoza.device.BXDeviceInfo
import com.evnoza.runtime.ByteBenchCollectionExperiment
import com.evnoza.runtime.ByteBenchContext

class ByteBenchContextPort {
    fun nativeInit(context: ByteBenchContext) = Unit

    fun nativeInitAsync() {
        val context = ByteBenchContext.getInstance().context ?: return
        if (ByteBenchCollectionExperiment.shouldStartAndMarkCollectTime()) {
            Keva.getRepo(DEVICE_INFO_REPO).storeString("device_info", BXDeviceInfo.getAllDeviceInfoToJson(context).toString())
        }
    }

    companion object {
        const val DEVICE_INFO_REPO = "bytebench_device_info"
    }
}

class BXStrategyManagePort {
    fun createByteBenchStrategy(aid: Int) = Unit
}
