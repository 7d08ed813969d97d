/*
 * Reads three account-sync toggles (a main switch and two sub-switches) from the settings service
 * and keeps them aligned with the account state and KV storage. saveSwitchStates derives the
 * effective sync flags, where the main switch gates both sub-switches, and writes each switch's
 * value and changed flag to fixed keys under AccountState.kvStrategy. restoreSwitchStates first
 * copies per-account values from multi-process KV back into settings, then calls saveSwitchStates
 * so the flags and keys reflect what was restored.
 */
package com.bytedance.android.input.account.sync

import account.AccountState

import androidx.annotation.StringRes

import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.data_storage.api.ImeKv
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.android.input.basic.settings.api.ISettingsConfigNextService

/**
 * 账号数据同步开关。
 *
 * 负责读取当前开关值，并在当前值与每账号 KV 快照之间互相同步。
 */
object AccountSyncSettings {

    /**
     * keyId resolves to the settings key, and prefix plus an account id forms the per-account KV
     * key, with "_changed" appended for the changed flag.
     */
    enum class Item(@StringRes val keyId: Int, val prefix: String) {
        MAIN(R.string.account_enable_data_sync, "account_sync_main_switch_"),
        PERSONAL(R.string.account_sync_personal_lexicon, "account_sync_personal_lexicon_"),
        COMMON(R.string.account_sync_common_phrase, "account_sync_common_phrase_"),
    }

    /** 按 Item 读取当前开关位；取不到布尔值时视为 true。 */
    fun isSwitchOn(item: Item): Boolean =
        ISettingsConfigNextService.getValue(
            IAppGlobals.context.getString(item.keyId),
        ) as? Boolean ?: true

    /** 写入开关位；已登录时记入当前账号的 KV 快照与改动标记，再同步到账号状态。 */
    fun setSwitchOn(item: Item, on: Boolean) {
        ISettingsConfigNextService.setValue(IAppGlobals.context.getString(item.keyId), on)
        val accountId = AccountState.getUserId().takeIf { AccountState.isLoggedIn() }.orEmpty()
        if (accountId.isNotEmpty()) {
            ImeKv.put(KvRepoStrategy.DEFAULT_MULTI_PROCESS, "${item.prefix}$accountId", on)
            ImeKv.put(KvRepoStrategy.DEFAULT_MULTI_PROCESS, "${item.prefix}${accountId}_changed", true)
        }
        saveSwitchStates()
    }

    /** 判断当前账号在本地是否做过开关修改。 */
    fun hasLocalChange(item: Item, accountId: String, currentValue: Boolean): Boolean =
        accountId.isNotEmpty() && ImeKv.get(
            KvRepoStrategy.DEFAULT_MULTI_PROCESS,
            "${item.prefix}${accountId}_changed",
            !currentValue,
        )

    /** 把当前开关值及其是否改动写入 KV，并同步到账号状态。 */
    fun saveSwitchStates() {
        // Logged out gives an empty id, which makes every hasLocalChange call below return false.
        val accountId = AccountState.getUserId().takeIf { AccountState.isLoggedIn() }.orEmpty()
        val mainOn = isSwitchOn(Item.MAIN)
        val personalOn = isSwitchOn(Item.PERSONAL)
        val commonOn = isSwitchOn(Item.COMMON)

        // 主开关与子开关是叠加关系，主关即全灭
        AccountState.updateSyncFlags(
            personalLexiconEnabled = mainOn && personalOn,
            commonPhraseEnabled = mainOn && commonOn,
        )

        // With no stored changed flag the result is the opposite of the current value, so a switch
        // that reads true reports false.
        val mainChanged = hasLocalChange(Item.MAIN, accountId, mainOn)
        val personalChanged = hasLocalChange(Item.PERSONAL, accountId, personalOn)
        val commonChanged = hasLocalChange(Item.COMMON, accountId, commonOn)

        // These six keys carry no account id and are overwritten on each call.
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_switch_state", mainOn)
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_switch_changed", mainChanged)
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_personal_lexicon_switch_state", personalOn)
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_personal_lexicon_switch_changed", personalChanged)
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_common_phrase_switch_state", commonOn)
        ImeKv.put(AccountState.kvStrategy, "account_data_sync_common_phrase_switch_changed", commonChanged)
    }

    /** 从当前账号专属 KV 快照回填 ISettingsConfigNext。 */
    fun restoreSwitchStates() {
        // Restoring only happens for a logged-in account, but the save below runs either way.
        val accountId = AccountState.getUserId().takeIf { AccountState.isLoggedIn() }.orEmpty()
        if (accountId.isNotEmpty()) {
            val decode = KvRepoStrategy.DEFAULT_MULTI_PROCESS
            for (item in Item.values()) {
                // A missing per-account value restores as true, which matches the default
                // isSwitchOn uses.
                val saved = ImeKv.get(decode, "${item.prefix}$accountId", true)
                ISettingsConfigNextService.setValue(
                    IAppGlobals.context.getString(item.keyId),
                    saved,
                )
            }
        }
        // 回填后立即同步开关快照与账号状态
        saveSwitchStates()
    }
}
