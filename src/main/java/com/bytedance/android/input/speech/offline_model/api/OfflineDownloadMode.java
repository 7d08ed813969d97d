package com.bytedance.android.input.speech.offline_model.api;

/**
 * 离线包下载模式。
 */
public enum OfflineDownloadMode {

    /** 未选择下载模式。 */
    NONE,

    /** 立即下载。 */
    NOW,

    /** Wi-Fi 下载。 */
    WIFI,

    /** 出错后重试下载。 */
    AFTER_ERROR;
}
