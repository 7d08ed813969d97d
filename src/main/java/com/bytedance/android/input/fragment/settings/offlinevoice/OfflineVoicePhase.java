package com.bytedance.android.input.fragment.settings.offlinevoice;

/**
 * 离线语音包流程阶段。
 */
public enum OfflineVoicePhase {
    /** 空闲。 */
    IDLE,
    /** 等待 Wi-Fi。 */
    WAITING_WIFI,
    /** 正在下载资源包。 */
    DOWNLOADING,
    /** 正在校验资源包。 */
    VERIFYING,
    /** 正在检查性能。 */
    CHECKING_PERFORMANCE,
    /** 失败。 */
    FAILED,
    /** 离线识别可用。 */
    ENABLED,
    /** 等待网络恢复。 */
    WAITING_NETWORK
}
