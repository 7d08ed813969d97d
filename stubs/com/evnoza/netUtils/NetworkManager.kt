/*
 * Stand-in for the ByteBench SDK's network layer over TTNet, which is not rebuilt. The task
 * service answers the banned-task query from the setting bytebench_banned_tasks (the server's
 * JSON reply, {"status_code":0,"data":"[{\"task_id\":..}]"}) in place of the server.
 */
package com.evnoza.netUtils

import a50.e_2
import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.RawResponse
import com.bytedance.retrofit2.p0_2
import com.evnoza.BXPolicyAdapter

/**
 * Only BytebenchAPI gets a service, and other types get null; its banned-task call answers 404
 * with no body while the setting is empty, else 200 with the setting's bytes.
 */
class NetworkManager private constructor() {
    @Volatile
    private var baseUrl: String? = null

    fun init(baseUrl: String?) {
        this.baseUrl = baseUrl
    }

    fun getCommonParam(): HashMap<String, String> =
        hashMapOf("base_url" to baseUrl.orEmpty(), "network_type" to BXPolicyAdapter.getNetworkTypePolicy())

    @Suppress("UNCHECKED_CAST")
    fun <T> createService(type: Class<T>): T? = if (type == BytebenchAPI::class.java) SettingTasks as T else null

    private object SettingTasks : BytebenchAPI {
        override fun getBannedTasks(queries: Map<String, String>, headers: Map<String, String>): Call<e_2> = object : Call<e_2> {
            override fun execute(): p0_2<e_2> {
                val body = ImeKv.get(KvRepoStrategy.DEFAULT, BANNED_TASKS_KEY, "")
                val raw = RawResponse(if (body.isEmpty()) 404 else 200, emptyList())
                return if (body.isEmpty()) p0_2(raw, null, null) else p0_2(raw, e_2(body.toByteArray()), null)
            }
        }
    }

    companion object {
        const val BANNED_TASKS_KEY = "bytebench_banned_tasks"

        private val INSTANCE = NetworkManager()

        @JvmStatic
        fun getINSTANCE(): NetworkManager = INSTANCE
    }
}

interface BytebenchAPI {
    fun getBannedTasks(queries: Map<String, String>, headers: Map<String, String>): Call<e_2>
}
