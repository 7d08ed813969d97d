package com.bytedance.android.input.fragment.settings.offlinevoice;

/**
 * 离线语音包下载模式。
 */
public enum OfflineVoiceDownloadMode {
    /** 立即下载。 */
    NOW,
    /** Wi-Fi 下载。 */
    WIFI
}
