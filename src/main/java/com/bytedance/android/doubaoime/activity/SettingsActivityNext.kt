/*
 * The settings screen, the app's launcher activity: under its title bar it lists the settings
 * pages. Data sync and offline voice open their pages in the page container, and popups show
 * over this activity; the toolbox style picker stores the chosen style, which the keyboard's
 * toolbox uses, and shows the signed-in user's avatar.
 */
package com.bytedance.android.doubaoime.activity

import account.AccountState
import account.login.SignInService
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.fragment.settings.BaseSettingsFragment
import com.bytedance.android.input.fragment.settings.DataSyncFragment
import com.bytedance.android.input.fragment.settings.TitleBar
import com.bytedance.android.input.fragment.settings.ToolboxStyleSettingsView
import com.bytedance.android.input.fragment.settings.offlinevoice.OfflineVoiceFragment
import com.bytedance.android.input.popup.PopupManager
import com.bytedance.common_biz.tool_box.ToolboxPanel
import ui.dp

class SettingsActivityNext : AppCompatActivity() {
    /**
     * Set in onCreate; onResume reads toolboxStyle, which is safe only because onCreate always
     * runs before it in the activity lifecycle.
     */
    lateinit var titleBar: TitleBar
    lateinit var toolboxStyle: ToolboxStyleSettingsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached before any view is built and detached in onDestroy, so popups can show over
        // this activity only while it is alive.
        PopupManager.getInstance().attach(this)
        titleBar = TitleBar(this).apply { title.text = this@SettingsActivityNext.title }
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pages.addView(TextView(this).apply {
            setText(R.string.account_enable_data_sync)
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            // The row's own label becomes the opened page's title through openPage.
            setOnClickListener { openPage(DataSyncFragment(), text.toString()) }
        })
        pages.addView(TextView(this).apply {
            setText(R.string.offline_voice_title)
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            setOnClickListener {
                // The page_source argument survives openPage, which adds its keys to the existing
                // arguments instead of replacing them.
                openPage(OfflineVoiceFragment().apply { arguments = Bundle().apply { putString("page_source", "setting") } }, text.toString())
            }
        })
        pages.addView(TextView(this).apply { setText(R.string.settings_toolbox_style); setPadding(16.dp, 16.dp, 16.dp, 0) })
        toolboxStyle = ToolboxStyleSettingsView(this).apply {
            // Starts from the stored style so the picker matches what the keyboard's toolbox uses.
            setSelectedStyle(ToolboxPanel.savedStyle(context))
            // The code is written with apply, which saves in the background, and the selection is
            // then updated at once without waiting for the write.
            setOnStyleClickListener { style ->
                getSharedPreferences(ToolboxPanel.PREFS, Context.MODE_PRIVATE).edit().putInt(ToolboxPanel.KEY_STYLE, style.code).apply()
                setSelectedStyle(style)
            }
        }
        pages.addView(toolboxStyle)
        val page = FrameLayout(this).apply { id = R.id.settings_page }
        // The back-stack count is zero only when every opened page has been popped, so the list
        // and the activity's title come back together; while any page is open the list is GONE.
        supportFragmentManager.addOnBackStackChangedListener {
            val listShown = supportFragmentManager.backStackEntryCount == 0
            pages.visibility = if (listShown) View.VISIBLE else View.GONE
            if (listShown) titleBar.title.text = title
        }
        // The title bar, list and page container are stacked vertically, and hiding the list lets
        // the page container take its space.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleBar)
            addView(pages)
            addView(page)
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so a sign-in made elsewhere shows; a missing avatar URL is passed
        // as an empty string.
        toolboxStyle.setAvatarUrl(AccountState.getUserId(), SignInService.avatarUrl.orEmpty())
    }

    override fun onDestroy() {
        PopupManager.getInstance().detach(this)
        super.onDestroy()
    }

    private fun openPage(fragment: BaseSettingsFragment, title: String) {
        // Fragments without arguments get a fresh Bundle; for example, OfflineVoiceFragment ends
        // up with page_source, ARG_TITLE and entry_source.
        fragment.arguments = (fragment.arguments ?: Bundle()).apply {
            putString(BaseSettingsFragment.ARG_TITLE, title)
            putString("entry_source", "setting")
        }
        // The page is added rather than replaced and put on the back stack, so Back pops it and
        // the back-stack listener sees the count change.
        supportFragmentManager.beginTransaction().add(R.id.settings_page, fragment).addToBackStack(null).commit()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The open page handles Back first; when there is no page, or its onBackPressed returns
        // false, the default pops the stack or finishes the activity.
        val page = supportFragmentManager.findFragmentById(R.id.settings_page) as? BaseSettingsFragment
        if (page?.onBackPressed() != true) super.onBackPressed()
    }
}
