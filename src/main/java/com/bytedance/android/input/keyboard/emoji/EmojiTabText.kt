/*
 * A TextView that keeps in layoutChangeListener the one layout-change listener flagged by
 * ListenerUtil.isSingleInstance. Further flagged listeners are dropped until
 * removeOnLayoutChangeListener clears that field, and all other listeners go straight to View.
 */
package com.bytedance.android.input.keyboard.emoji

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import listeners.ListenerUtil

class EmojiTabText : TextView {

	var layoutChangeListener: View.OnLayoutChangeListener? = null

	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	// Only one listener of the kind picked out by ListenerUtil may be registered at a time.
	override fun addOnLayoutChangeListener(listener: View.OnLayoutChangeListener) {
		if (ListenerUtil.isSingleInstance(listener)) {
			// A second flagged listener is ignored, not queued, so it never fires even after the
			// first one is removed.
			if (layoutChangeListener != null) return
			layoutChangeListener = listener
		}
		super.addOnLayoutChangeListener(listener)
	}

	override fun removeOnLayoutChangeListener(listener: View.OnLayoutChangeListener) {
		// Only the exact stored instance clears the slot, and the removal still reaches View
		// either way.
		if (layoutChangeListener === listener) layoutChangeListener = null
		super.removeOnLayoutChangeListener(listener)
	}
}
