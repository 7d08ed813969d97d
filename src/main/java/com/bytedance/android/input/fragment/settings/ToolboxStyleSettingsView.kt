/*
 * Shows a settings panel for choosing one of three toolbox styles, marks the chosen one, and loads
 * a user avatar into the avatar option. Each Style entry ties a ToolboxStyle value to its option,
 * preview and check-box view ids, so initialization, selection and click wiring all loop over the
 * same table. Callers push the current choice in with setSelectedStyle and receive taps through
 * the listener setters; a tap never changes the selection by itself. The avatar fields remember
 * the last user id, url and image key so repeated calls for the same avatar skip a reload, and
 * onLayout re-aligns the avatar action icon with its label after every layout pass.
 */
package com.bytedance.android.input.fragment.settings

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import com.bytedance.android.doubaoime.R
import com.bytedance.android.doubaoime.TextViewUtils
import com.bytedance.common_biz.tool_bar.view.config.ToolboxStyle
import com.bytedance.common_biz.ui.widget.ImeCheckBox
import imagekey.ImageKeys
import imageloader.ImageLoader
import imageloader.ImageRequest

class ToolboxStyleSettingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Each entry names the option container, preview and check box ids for one ToolboxStyle; a
     * ToolboxStyle that no entry maps to leaves all three options unselected in setSelectedStyle.
     */
    enum class Style(
        val value: ToolboxStyle,
        @param:IdRes val optionId: Int,
        @param:IdRes val previewId: Int,
        @param:IdRes val checkId: Int,
    ) {
        DEFAULT(
            value = ToolboxStyle.DEFAULT,
            optionId = R.id.toolbox_default_option,
            previewId = R.id.toolbox_default_preview,
            checkId = R.id.toolbox_default_check,
        ),
        APP(
            value = ToolboxStyle.APP,
            optionId = R.id.toolbox_app_option,
            previewId = R.id.toolbox_app_preview,
            checkId = R.id.toolbox_app_check,
        ),
        AVATAR(
            value = ToolboxStyle.AVATAR,
            optionId = R.id.toolbox_avatar_option,
            previewId = R.id.toolbox_avatar_preview,
            checkId = R.id.toolbox_avatar_check,
        ),
    }

    private companion object {
        /**
         * Font weight for the preview label, within the 1 to 1000 range that Typeface.create
         * accepts; used only on API 28 and above.
         */
        const val PREVIEW_FONT_WEIGHT = 450
    }

    /**
     * Empty user id and null url mean no avatar is loaded; clearAvatar restores exactly this
     * state.
     */
    private var avatarUserId = ""
    private var avatarUrl: String? = null
    /**
     * Set only from a load callback that still matches the current user and url, so a non-empty
     * key means that request reported back.
     */
    private var avatarKey = ""

    init {
        // Inflates with attachToRoot true, so the layout's views become children of this
        // FrameLayout and every later findViewById searches them.
        LayoutInflater.from(context).inflate(R.layout.layout_settings_toolbox_style, this, true)
        Style.values().forEach { style ->
            findViewById<ImeCheckBox>(style.checkId).apply {
                // Check boxes only show state: they cannot take clicks or focus and are hidden
                // from accessibility, so taps fall through to the option container that owns the
                // click listener.
                isClickable = false
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
        findViewById<TextView>(R.id.toolbox_style_preview_action).apply {
            val base = typeface ?: Typeface.DEFAULT
            // Explicit font weights are only available from API 28.
            val previewTypeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Reuses the existing typeface when it already has the wanted weight, otherwise
                // derives a non-italic one at weight 450.
                if (base.weight == PREVIEW_FONT_WEIGHT) base else Typeface.create(base, PREVIEW_FONT_WEIGHT, false)
            } else {
                // Without weight support the label just falls back to the normal style of its base
                // typeface.
                Typeface.create(base, Typeface.NORMAL)
            }
            typeface = previewTypeface
        }
        // Starts with DEFAULT marked so the panel never appears with nothing selected before a
        // caller sets the real value.
        setSelectedStyle(ToolboxStyle.DEFAULT)
    }

    /**
     * Sets selected on the option and preview and checked on the check box for the matching entry,
     * and clears all three on every other entry.
     */
    fun setSelectedStyle(style: ToolboxStyle) {
        Style.values().forEach { item ->
            val selected = item.value == style
            findViewById<View>(item.optionId).isSelected = selected
            findViewById<View>(item.previewId).isSelected = selected
            findViewById<ImeCheckBox>(item.checkId).isChecked = selected
        }
    }

    /**
     * A blank user id or url clears the avatar instead of loading; otherwise a new request starts
     * unless one of the two early returns below finds the same avatar already in place.
     */
    fun setAvatarUrl(userId: String, url: String) {
        if (userId.isBlank() || url.isBlank()) {
            clearAvatar()
            return
        }
        // Same user and same url as the last request: nothing to do, even if that load has not
        // finished.
        if (avatarUserId == userId && avatarUrl == url) {
            return
        }
        val avatar = findViewById<ImageView>(R.id.toolbox_avatar_image)
        val requestKey = ImageKeys.fromUrl(url)
        // Same user, a different url with the same non-empty key, and an image already shown:
        // keeps the current picture and the earlier url stays stored.
        if (avatarUserId == userId && requestKey.isNotEmpty() && requestKey == avatarKey
            && avatar.drawable != null
        ) {
            return
        }
        // Cancels any previous request and resets the fields before the new user id and url are
        // recorded.
        clearAvatar()
        avatarUserId = userId
        avatarUrl = url
        avatar.visibility = View.VISIBLE
        // The callback checks user id and url again because a newer setAvatarUrl or clearAvatar
        // may have replaced this request before it reported back.
        ImageLoader.load(
            ImageRequest(
                context = context,
                url = url,
                targetView = avatar,
                showAnimation = true,
                callback = {
                    if (avatarUserId == userId && avatarUrl == url) {
                        // Records the key only for the still-current request, enabling the
                        // key-based skip on the next call.
                        avatarKey = requestKey
                    }
                },
            )
        )
    }

    fun clearAvatar() {
        val avatar = findViewById<ImageView>(R.id.toolbox_avatar_image)
        // Asks the loader to clear the view only when a non-blank url was recorded, that is, when
        // a request may be attached to it.
        avatarUrl?.let {
            if (!it.isBlank()) {
                ImageLoader.clear(avatar)
            }
        }
        // Drops the image and hides the view so a cleared avatar takes no space.
        avatar.setImageDrawable(null)
        avatar.visibility = View.GONE
        avatarUserId = ""
        avatarUrl = null
        avatarKey = ""
    }

    /**
     * Attaches one listener to each option container; calling again replaces the listeners set
     * earlier.
     */
    fun setOnStyleClickListener(listener: (ToolboxStyle) -> Unit) {
        Style.values().forEach { style ->
            findViewById<View>(style.optionId).setOnClickListener {
                listener(style.value)
            }
        }
    }

    fun setOnAvatarClickListener(listener: OnClickListener?) {
        findViewById<View>(R.id.toolbox_avatar_action).setOnClickListener(listener)
    }

    fun setOnPreviewClickListener(listener: OnClickListener?) {
        findViewById<View>(R.id.toolbox_style_preview_action).setOnClickListener(listener)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after every layout because the label and icon positions used here are known only
        // once the children are placed.
        findViewById<TextView>(R.id.toolbox_style_preview_action).let { TextViewUtils.adjustText(it) }
        findViewById<TextView>(R.id.toolbox_avatar_action_text).let {
            val icon = findViewById<ImageView>(R.id.toolbox_avatar_action_icon)
            val textBounds = Rect()
            // Measures the glyphs of the label text; the centre is relative to the baseline, so it
            // is negative for glyphs above it. For example, label top 10, baseline 30, glyph
            // centre -8, icon top 12 and height 24 give translationY 10 + 30 - 8 - 12 - 12 = 8.
            it.paint.getTextBounds(it.text.toString(), 0, it.length(), textBounds)
            // Center the icon on the visual center of the text glyphs.
            icon.translationY = it.top + it.baseline + textBounds.exactCenterY() - icon.top - icon.height / 2.0f
        }
    }
}
