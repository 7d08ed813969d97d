/*
 * The base of the settings pages that SettingsActivityNext opens: the host's title bar, showing
 * the page's title, and the back handling that the pages override. setupContent runs once the
 * page's view exists.
 */
package com.bytedance.android.input.fragment.settings

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.bytedance.android.doubaoime.activity.SettingsActivityNext
import com.bytedance.common_biz.ui.widget.ImeListItemView

abstract class BaseSettingsFragment : Fragment() {
    var titleBar: TitleBar? = null

    open fun setupContent() = updateTitleBar()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleBar = (activity as? SettingsActivityNext)?.titleBar
        titleBar?.setOnBackClickListener { onBack() }
        setupContent()
    }

    /** Shows the title that the page was opened with. */
    fun updateTitleBar() {
        titleBar?.title?.text = arguments?.getString(ARG_TITLE)
    }

    /** The title bar's back: leaves the page. */
    open fun handleBack() {
        parentFragmentManager.popBackStack()
    }

    /** The title bar's back, which a page may take for itself first. */
    open fun onBack() = handleBack()

    /** True when the page took a back press itself, as a popup of its own that closes. */
    open fun consumeBack(): Boolean = false

    /** Called by the host on back; true when the page has handled it. */
    open fun onBackPressed(): Boolean = consumeBack()

    /** Redraws the page after the account's sync state changed. */
    open fun refreshSyncState() {}

    fun bindListItem(view: ImeListItemView, @StringRes titleId: Int, onClick: View.OnClickListener?) {
        view.title.setText(titleId)
        view.setOnClickListener(onClick)
    }

    companion object {
        const val ARG_TITLE = "title"
    }
}
