package com.bytedance.android.input.speech.offline_model.storage

import com.bytedance.android.input.download.resource.api.ResourceRequest
import com.bytedance.android.input.speech.offline_model.api.OfflineModel
import com.bytedance.android.input.speech.offline_model.api.OfflineModelState
import com.google.gson.annotations.SerializedName

/**
 * @param state 模型状态
 * @param paths 记录模型与路径的映射
 * @param suppressReminder 不再提醒用户升级模型
 * @param errorCount 升级模型过程中的错误次数
 * @param retryCount 升级失败情况下的重试次数
 * @param lastUpdateAt 上次升级开始时间
 * @param lastCheckAt 上次升级检查更新的时间
 * @param lastRetryAt 上次重试开始时间
 * @param manuallyPaused 用户手动触发的暂停
 * @param cancelPending 取消进行中的下载，等待操作完成
 * @param replacementRequests 用于替换的下载请求
 * @param obsoleteRequests 过期的下载请求
 * @param downloadTrigger 触发模型下载的场景
 * @param completion 模型下载完成的信息
 */
data class ModelRecord(
    var state: OfflineModelState = OfflineModelState(),
    var paths: MutableMap<OfflineModel, String> = mutableMapOf(),
    var suppressReminder: Boolean = false,
    var errorCount: Int = 0,
    var retryCount: Int = 4,
    var lastUpdateAt: Long = 0,
    @SerializedName("last_check_at")
    var lastCheckAt: Long = 0,
    var lastRetryAt: Long = 0,
    var migrated: Boolean = false,
    var manuallyPaused: Boolean = false,
    var resumeAfterRestart: Boolean = false,
    var cancelPending: Boolean = false,
    var replacementRequests: MutableList<ResourceRequest> = mutableListOf(),
    @SerializedName("obsolete_requests")
    var obsoleteRequests: MutableList<ResourceRequest> = mutableListOf(),
    @SerializedName("download_trigger")
    var downloadTrigger: String? = null,
    @SerializedName("completion")
    var completion: ModelCompletion? = null,
)
