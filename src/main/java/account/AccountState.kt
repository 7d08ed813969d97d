/*
 * The account as the app sees it: the user that the sign-in service reports (an empty id when
 * signed out) and the sync flags that the account-sync switches derive. Its KV keys are written
 * under kvStrategy. The files also name it LoginState.
 */
package account

import account.login.SignInService
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy

object AccountState {
    val kvStrategy = KvRepoStrategy.DEFAULT_MULTI_PROCESS

    /** What the sync sends: the user dictionary, the common phrases. */
    var personalLexiconEnabled = true
        private set
    var commonPhraseEnabled = true
        private set

    fun getUserId(): String = SignInService.userId.orEmpty()

    fun isLoggedIn(): Boolean = getUserId().isNotEmpty()

    fun updateSyncFlags(personalLexiconEnabled: Boolean, commonPhraseEnabled: Boolean) {
        this.personalLexiconEnabled = personalLexiconEnabled
        this.commonPhraseEnabled = commonPhraseEnabled
    }
}
