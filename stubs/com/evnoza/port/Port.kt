/*
 * Stand-in for the ByteBench SDK's public port, which no registry serves: ByteBench holds the
 * configuration the app starts it with, and a strategy answers device features.
 */
package com.evnoza.port

import android.os.Bundle
import com.evnoza.ByteBenchConfiguration
import com.evnoza.runtime.ByteBenchCollectionExperiment

object ByteBench {
    @Volatile
    private var configuration: ByteBenchConfiguration? = null

    /** Starts the SDK with [config]; its collection experiment reads the config's libra values. */
    @JvmStatic
    fun init(config: ByteBenchConfiguration) {
        ByteBenchCollectionExperiment.init(config)
        configuration = config
    }

    @JvmStatic
    fun isInit(): Boolean = configuration != null

    @JvmStatic
    fun getConfiguration(): ByteBenchConfiguration? = configuration
}

interface IBTCStrategy

interface IBXStrategyInfoCallback {
    fun onScoresUpdated(source: IByteBenchStrategy)
}

interface IByteBenchStrategy : IBTCStrategy {
    val isInit: Boolean

    fun registerBXStrategyInfoCallback(callback: IBXStrategyInfoCallback?)

    /** 0 once the strategy ran its tasks. */
    fun init(config: Bundle): Int

    /** Writes the feature [name] into [output]; false when the strategy does not have it. */
    fun getDeviceFeature(name: String, output: Bundle): Boolean?

    fun release()

    fun <T : IBTCStrategy> obtain(type: Class<T>): T?
}
