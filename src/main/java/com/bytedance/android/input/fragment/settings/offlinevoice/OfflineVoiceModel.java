package com.bytedance.android.input.fragment.settings.offlinevoice;

/**
 * 离线语音识别模型类型。
 */
public enum OfflineVoiceModel {
    /** 基础版离线识别。 */
    BASIC,
    /** 增强版离线识别。 */
    ENHANCED
}
