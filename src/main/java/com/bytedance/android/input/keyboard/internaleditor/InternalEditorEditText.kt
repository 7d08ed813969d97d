/*
 * An AppCompatEditText whose InputConnection wraps each IME call in runEdit, so text, selection
 * and composing-span state can be compared before and after the call and reported. Calls that
 * arrive off the main thread are posted as a DeferredEdit that carries the current changeCounter,
 * which focus changes and detaching increase. Edits that move state, and selection changes, call
 * postStateCheck. It merges them into one posted pendingCheck that fires onTextSettled, and focus
 * loss or detaching cancels that check.
 */
package com.bytedance.android.input.keyboard.internaleditor

import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText

import com.bytedance.android.doubaoime.ImeService
import com.bytedance.android.doubaoime.R

import editing.DeferredEdit
import editing.EditorActionListener
import editing.SoftLengthFilter

/**
 * Edit text used as the keyboard's internal editor. Input from the IME is routed
 * through [InternalInputConnection] so edits and state changes can be reported.
 */
open class InternalEditorEditText : AppCompatEditText {

	/**
	 * Increased on every focus change and on detach, and captured by runEdit when it defers an
	 * edit off the main thread.
	 */
	@Volatile
	var changeCounter = 0
	/**
	 * One shared Runnable, so removeCallbacks can cancel a queued check before another is posted.
	 */
	val pendingCheck = Runnable { onTextSettled?.invoke() }

	var onInputEdited: ((Boolean) -> Unit)? = null
	var onEditorAction: (() -> Unit)? = null
	var onLengthLimit: (() -> Unit)? = null
	var onTextSettled: (() -> Unit)? = null

	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) :
		super(ContextThemeWrapper(context, R.style.Theme_InputMethod), attrs) {
		// Focusing this field does not raise the system soft keyboard.
		setShowSoftInputOnFocus(false)
		// Appended, so filters already set by the superclass or XML stay in place.
		filters += SoftLengthFilter()
		setOnEditorActionListener(EditorActionListener(this))
	}

	final override fun onSelectionChanged(selStart: Int, selEnd: Int) {
		super.onSelectionChanged(selStart, selEnd)
		postStateCheck()
	}

	final override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
		// When the superclass offers no connection, nothing is wrapped and the IME gets null.
		val superConn = super.onCreateInputConnection(outAttrs) ?: return null
		return InternalInputConnection(superConn)
	}

	// Pasting always inserts plain text.
	final override fun onTextContextMenuItem(id: Int): Boolean {
		val pasteId = when (id) {
			android.R.id.paste -> android.R.id.pasteAsPlainText
			else -> id
		}
		return super.onTextContextMenuItem(pasteId)
	}

	final override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		// Increased before super runs, so edits deferred before this focus change carry an older
		// counter.
		changeCounter += 1
		super.onFocusChanged(focused, direction, previouslyFocusedRect)

		// On focus loss a queued state check is cancelled, so onTextSettled does not fire for the
		// unfocused editor.
		if (!focused && isAttachedToWindow) removeCallbacks(pendingCheck)
	}

	final override fun onDetachedFromWindow() {
		changeCounter += 1
		removeCallbacks(pendingCheck)

		super.onDetachedFromWindow()
	}

	fun postStateCheck() {
		// Detached views skip scheduling, and onDetachedFromWindow has already cancelled any
		// pending check.
		if (!isAttachedToWindow) return
		// Removing first merges bursts, so five selection changes in one frame still give one
		// onTextSettled call.
		removeCallbacks(pendingCheck)
		post(pendingCheck)
	}

	open fun notifyLengthLimit() {
		onLengthLimit?.invoke()
	}

	inner class InternalInputConnection(sup: InputConnection) :
		InputConnectionWrapper(sup, false) {

		/**
		 * A null rebuildDraft is never reported to onInputEdited, but a check is still scheduled
		 * if the selection or composing span moved.
		 */
		override fun beginBatchEdit() = runEdit(null) {
			super.beginBatchEdit()
		}

		/**
		 * A null or empty commit counts as a draft rebuild (true) and any other text as false, so
		 * committing "a" reports onInputEdited(false) when the text changes.
		 */
		override fun commitText(text: CharSequence?, newCursorPosition: Int) = runEdit(
			rebuildDraft = text.isNullOrEmpty()
		) {
			super.commitText(text, newCursorPosition)
		}

		override fun deleteSurroundingText(beforeLength: Int, afterLength: Int) = runEdit(
			rebuildDraft = true
		) {
			super.deleteSurroundingText(beforeLength, afterLength)
		}

		override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int) =
			runEdit(rebuildDraft = true) {
				super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
			}

		override fun endBatchEdit() = runEdit(null) {
			super.endBatchEdit()
		}

		/**
		 * Passing false means that dropping the composing span alone reports onInputEdited(false),
		 * even when the text is unchanged.
		 */
		override fun finishComposingText() = runEdit(false) {
			super.finishComposingText()
		}

		/**
		 * Never calls super: the action goes to onEditorAction and is reported as handled.
		 */
		override fun performEditorAction(editorAction: Int) = runEdit(null) {
			this@InternalEditorEditText.onEditorAction?.invoke()
			true
		}

		/**
		 * Delete keys count as draft rebuilds. Enter on ACTION_DOWN goes to onEditorAction, its
		 * ACTION_UP is consumed, and other keys are dispatched on the view.
		 */
		override fun sendKeyEvent(event: KeyEvent) = runEdit(
			rebuildDraft = if (event.keyCode == KeyEvent.KEYCODE_DEL || event.keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
				true
			} else {
				null
			}
		) {
			when (event.keyCode) {
				KeyEvent.KEYCODE_ENTER -> if (event.action == KeyEvent.ACTION_DOWN) {
					this@InternalEditorEditText.onEditorAction?.invoke()
					true
				} else {
					true
				}

				else -> this@InternalEditorEditText.dispatchKeyEvent(event)
			}
		}

		override fun setComposingRegion(start: Int, end: Int) = runEdit(null) {
			super.setComposingRegion(start, end)
		}

		override fun setComposingText(text: CharSequence?, newCursorPosition: Int) = runEdit(null) {
			super.setComposingText(text, newCursorPosition)
		}

		override fun setSelection(start: Int, end: Int) = runEdit(null) {
			super.setSelection(start, end)
		}

		/**
		 * Runs [action] on the main thread while this connection is the active internal editor one.
		 * When [rebuildDraft] is non-null, a text change is reported to [onInputEdited] with that value;
		 * any change of text, selection or composing region schedules a state check.
		 */
		fun runEdit(rebuildDraft: Boolean?, action: () -> Boolean): Boolean {
			// Off the main thread nothing runs now: the edit is posted and true is returned at
			// once, so the IME never sees the action's own result.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				val counter = changeCounter
				post(DeferredEdit(counter, this@InternalEditorEditText, this, rebuildDraft, action))
				return true
			}

			if (!isAttachedToWindow) return false
			val inputView = ImeService.inputView
			// An edit from a connection that is not the input view's current internalEditorIC is
			// refused with false.
			if (inputView?.internalEditorIC !== this) return false

			// The text is copied only when a report may follow, so pure selection calls skip the
			// string comparison.
			val lastText = if (rebuildDraft != null) text?.toString() else null
			val lastSelStart = selectionStart
			val lastSelEnd = selectionEnd
			// -1 stands for no composing span or no text, which matches the getter's result when
			// the span is absent.
			val lastComposeStart = text?.let { BaseInputConnection.getComposingSpanStart(it) } ?: -1
			val lastComposeEnd = text?.let { BaseInputConnection.getComposingSpanEnd(it) } ?: -1

			val ret = action()

			val changed = if (rebuildDraft != null) lastText != text?.toString() else false
			val composeStart = text?.let { BaseInputConnection.getComposingSpanStart(it) } ?: -1
			val composeEnd = text?.let { BaseInputConnection.getComposingSpanEnd(it) } ?: -1

			// Reported when the action succeeded and either the text changed or a composing span
			// ended; for example, finishing a composition with unchanged text still reports
			// through the span test.
			if (ret && rebuildDraft != null &&
				(changed || (lastComposeStart >= 0 && composeStart < 0))
			) {
				this@InternalEditorEditText.onInputEdited?.invoke(rebuildDraft)
			}

			// changed is always false when rebuildDraft is null, so for those calls only selection
			// or composing-span moves schedule a check.
			if (changed || lastSelStart != selectionStart || lastSelEnd != selectionEnd ||
				lastComposeStart != composeStart || lastComposeEnd != composeEnd
			) {
				postStateCheck()
			}

			return ret
		}
	}
}
