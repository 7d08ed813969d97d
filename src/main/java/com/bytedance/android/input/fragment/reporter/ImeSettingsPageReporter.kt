/*
 * The values that the settings pages report: the account page's items, switch states and popups.
 */
package com.bytedance.android.input.fragment.reporter

import org.json.JSONObject

object ImeSettingsPageReporter {
    enum class AccountItem(val value: String, val isSwitch: Boolean) {
        ACCOUNT_SWITCH("account_switch", true),
        SYNC_PERSONAL_LEXICON("sync_personal_lexicon", true),
        SYNC_COMMON_PHRASE("sync_common_phrase", true),
        SYNC_NOW("sync_now", false),
        SYNC_BACK("sync_back", false),
    }

    enum class SettingSwitchState(val value: String) { ON("on"), OFF("off") }

    enum class AccountPopupType(val value: String) {
        SYNC_SUCCESS("sync_success"),
        SYNC_NETWORK_ERROR("sync_network_error"),
        SYNC_FAIL("sync_fail"),
    }

    /** Puts [value] under [key] unless it is null. */
    fun putOptional(key: String, value: Any?, params: JSONObject) {
        if (value != null) params.put(key, value)
    }
}
