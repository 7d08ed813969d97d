/*
 * Exercises the data-sync and toolbox-style settings in SettingsActivityNext. Tests switch
 * accounts through SignInService, open the data-sync page by clicking its shown label, and pump
 * the main looper while background work finishes. They check that sync switches are kept per
 * account and disabled when signed out. They also check that "sync now" uploads typed words and
 * common phrases to a local SyncServer, toasting success and then a network failure, and that a
 * chosen toolbox style survives reopening.
 */
package com.bytedance.android.input.fragment.settings

import account.login.SignInService
import android.view.View
import android.widget.TextView
import com.bytedance.android.doubaoime.KeyboardJni
import com.bytedance.android.doubaoime.R
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.android.input.account.sync.NetworkLexiconSyncUtil
import com.bytedance.android.input.account.sync.server.SyncServer
import com.bytedance.android.input.basic.data_storage.api.KvRepoStrategy
import com.bytedance.common_biz.tool_bar.view.config.ToolboxStyle
import com.bytedance.common_biz.tool_box.ToolboxPanel
import com.bytedance.common_biz.ui.widget.ImeCheckBox
import com.bytedance.common_biz.ui.widget.ImeListItemView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null userId signs out, as the first test's last step relies on.
     */
    private fun signIn(userId: String?) = SignInService.signIn(app, userId)

    private fun openDataSync(): SettingsActivityNext {
        val activity = Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
        press(activity, app.getString(R.string.account_enable_data_sync))
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * Collects views whose text contains label and clicks the first one that is shown, so a hidden
     * view with the same label is skipped; first throws if none is shown.
     */
    private fun press(activity: SettingsActivityNext, label: String) =
        activity.findViewById<View>(android.R.id.content).let { root ->
            val found = ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            found.first { it.isShown }.performClick()
        }

    private fun row(activity: SettingsActivityNext, id: Int) = activity.findViewById<ImeListItemView>(id)

    /**
     * Gives up silently after about 300 rounds, so each caller asserts the awaited condition
     * itself.
     */
    private fun pumpUntil(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun switchesAreKeptPerAccountAndOffWhenSignedOut() {
        signIn("alice")
        val first = openDataSync()
        // Flips the first account's personal lexicon switch. Back must pop the page, and reopening
        // shows the switch unchecked while a fresh account sees it checked, so the flip turned it
        // off from an on default.
        row(first, R.id.sync_personal_lexicon).switchButton.performClick()
        first.titleBar.back.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, first.supportFragmentManager.backStackEntryCount)
        assertFalse(row(openDataSync(), R.id.sync_personal_lexicon).switchButton.isChecked)
        signIn("bob")
        val bobs = openDataSync()
        assertTrue(row(bobs, R.id.sync_personal_lexicon).switchButton.isChecked)
        // Signing out while the page is open must, once the main looper runs, disable both the
        // main switch and the sync button.
        signIn(null)
        ShadowLooper.idleMainLooper()
        assertFalse(row(bobs, R.id.data_sync_main_switch).switchButton.isEnabled)
        assertFalse(bobs.findViewById<View>(R.id.sync_now).isEnabled)
    }

    @Test
    fun syncNowSendsTheDataAndShowsTheResultThenTheNetworkFailure() {
        val server = SyncServer().start()
        // Points the sync client at the local server through the default key-value file, before
        // signing in.
        app.getSharedPreferences(KvRepoStrategy.DEFAULT.fileName, 0).edit()
            .putString(NetworkLexiconSyncUtil.BASE_URL_KEY, server.baseUrl).commit()
        signIn("carol")
        // Types and commits a word through the keyboard engine, so the sync has a user word to
        // upload.
        KeyboardJni.getKeyboardJni().engine.apply { type("nihao"); commit() }
        val activity = openDataSync()
        activity.findViewById<View>(R.id.sync_now).performClick()
        val success = app.getString(R.string.account_sync_success)
        pumpUntil { ShadowToast.getTextOfLatestToast() == success }
        assertEquals(success, ShadowToast.getTextOfLatestToast())
        assertTrue("nihao" in server.users.getValue("carol").userWords)
        assertEquals(app.resources.getStringArray(R.array.common_phrases).toList(), server.users.getValue("carol").phrases)
        val time = activity.findViewById<TextView>(R.id.sync_time)
        assertTrue(time.isShown && time.text.isNotEmpty())

        // With the server stopped, the next sync must toast the network failure and leave the
        // earlier sync time untouched. The test first waits for the button to be enabled again.
        server.stop()
        val shownTime = time.text.toString()
        pumpUntil { activity.findViewById<View>(R.id.sync_now).isEnabled }
        activity.findViewById<View>(R.id.sync_now).performClick()
        val failure = app.getString(R.string.account_sync_network_failed)
        pumpUntil { ShadowToast.getTextOfLatestToast() == failure }
        assertEquals(failure, ShadowToast.getTextOfLatestToast())
        assertEquals(shownTime, time.text.toString())
    }

    @Test
    fun theChosenToolboxStyleIsKeptAndUsedByTheToolbox() {
        // Picks the avatar style in one activity. A second activity must show it checked, and the
        // toolbox must read the same saved style.
        Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
            .findViewById<View>(R.id.toolbox_avatar_option).performClick()
        val reopened = Robolectric.buildActivity(SettingsActivityNext::class.java).setup().get()
        assertTrue(reopened.findViewById<ImeCheckBox>(R.id.toolbox_avatar_check).isChecked)
        assertFalse(reopened.findViewById<ImeCheckBox>(R.id.toolbox_default_check).isChecked)
        assertEquals(ToolboxStyle.AVATAR, ToolboxPanel.savedStyle(app))
    }
}
