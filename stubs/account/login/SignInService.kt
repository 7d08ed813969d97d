/*
 * Stand-in for the sign-in service, which is not rebuilt: it holds the signed-in user (or none)
 * and that user's avatar url as the start sets them, and tells the observers of the login_state
 * URI when they change.
 */
package account.login

import android.content.Context
import android.net.Uri

object SignInService {
    val LOGIN_STATE: Uri = Uri.parse("content://com.bytedance.android.doubaoime.provider/account/login_state")

    @Volatile
    var userId: String? = null
        private set

    @Volatile
    var avatarUrl: String? = null
        private set

    /** Signs [userId] in, or signs out when it is null. */
    fun signIn(context: Context, userId: String?, avatarUrl: String? = null) {
        this.userId = userId
        this.avatarUrl = avatarUrl.takeIf { userId != null }
        context.contentResolver.notifyChange(LOGIN_STATE, null)
    }
}
