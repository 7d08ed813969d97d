/*
 * Maps each voice DDC level to its stored preference string, its numeric mode and its reported
 * string.
 */
package com.bytedance.android.input.basic.settings.api

/**
 * 语音 DDC 档位：偏好值、DDC 模式编号与上报值。
 */
enum class VoiceDdcMode(
    val preferenceValue: String,
    val ddcMode: Int,
    val reportValue: String,
) {
    ORIGINAL("no", 0, "no"),
    LIGHT("normal", 1, "normal"),
    DEEP("jump", 2, "aggressive");

    companion object {
        /**
         * Only "no" and "jump" match directly. Null, "normal" or any unknown string falls back to
         * LIGHT. For example, "jump" gives DEEP with mode 2, reported as "aggressive".
         */
        fun fromPreferenceValue(value: String?): VoiceDdcMode {
            return when (value) {
                ORIGINAL.preferenceValue -> ORIGINAL
                DEEP.preferenceValue -> DEEP
                else -> LIGHT
            }
        }

        const val SETTING_KEY = "voice_input_words_model_setting"
    }
}
