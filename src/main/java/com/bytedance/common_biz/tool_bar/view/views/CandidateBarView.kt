/*
 * The candidate bar: the engine's candidates, pinned ones first with the pin mark over them. A tap
 * picks a candidate; a long press opens the action menu (pin or unpin, and delete) over it, with
 * the list's scrolling blocked while it is open, and the chosen action shows the pin toast, whose
 * Undo reverts it.
 */
package com.bytedance.common_biz.tool_bar.view.views

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.android.doubaoime.R
import com.bytedance.android.input.common_biz.more_candidate.databinding.ViewMoreCandidatePinOverlayBinding
import com.bytedance.android.input.keyboard.CustomToolbar.CandidatePinToastView
import com.bytedance.common_biz.more_candidate.BlockScrollListener
import com.bytedance.common_biz.tool_bar.view.pin.CandidatePinStore
import com.bytedance.common_biz.tool_bar.view.widgets.CandidateActionMenuView
import com.bytedance.common_biz.tool_bar.view.widgets.CandidatePinAction
import com.bytedance.common_biz.tool_bar.view.widgets.CandidatePinMenuMode
import snapshot.CandidateSnapshot
import ui.dp

/**
 * userWords is the caller's set: a delete removes the word from it, and the toast's Undo adds it
 * back.
 */
class CandidateBarView(
    context: Context,
    private val userWords: MutableSet<String>,
    private val onPick: (String) -> Unit,
) : FrameLayout(context) {
    private val pins = CandidatePinStore(context)
    /**
     * The candidates as last given, before pin ordering; pin actions and their undo redraw from
     * this list, so the new pin state decides the order.
     */
    private var source: List<String> = emptyList()
    /**
     * The version starts at 0 and rises by one on each show, so the first list drawn has version
     * 1.
     */
    private var snapshot = CandidateSnapshot(emptyList(), 0L, 0, "")
    private val blockScroll = BlockScrollListener()

    val list = CandidateDrawRecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = Adapter()
        // The draw view reads the snapshot through this lambda, so it always sees the latest list
        // rather than the one present at construction.
        snapshotForTrace = { snapshot }
    }

    var menu: CandidateActionMenuView? = null
        private set

    var toast: CandidatePinToastView? = null
        private set

    /** What the bar shows now, in order. */
    val shown: List<String>
        get() = snapshot.candidates

    init {
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 44.dp))
    }

    /** Shows [candidates], pinned ones first; [traceId] is the trace span the draw closes. */
    fun show(candidates: List<String>, traceId: Long = 0L, cause: String = "input") {
        source = candidates
        // For candidates [a, b, c] with c pinned, the bar shows [c, a, b].
        snapshot = CandidateSnapshot(pins.order(candidates), traceId, snapshot.version + 1, cause)
        list.adapter?.notifyDataSetChanged()
    }

    /**
     * position indexes shown; any open menu is closed first, so at most one is attached and the
     * scroll blocker is added only once.
     */
    fun openMenu(position: Int) {
        closeMenu()
        val word = shown[position]
        val item = list.layoutManager?.findViewByPosition(position)
        val menuView = CandidateActionMenuView(context).apply {
            mode = if (pins.isPinned(word)) CandidatePinMenuMode.UNPIN_AND_DELETE else CandidatePinMenuMode.PIN_AND_DELETE
            onActionSelected = { action -> onAction(action, word) }
        }
        addView(menuView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Posted so that it runs after the menu is attached; the arrow points at the item's
        // horizontal center, or at 0 when the item has no view on screen.
        menuView.post { menuView.setArrowCenter(item?.let { it.left + it.width / 2f } ?: 0f) }
        list.addOnItemTouchListener(blockScroll)
        menu = menuView
    }

    /**
     * Also works when no menu is open; openMenu and onAction both call it before they do anything
     * else.
     */
    fun closeMenu() {
        menu?.let(::removeView)
        menu = null
        list.removeOnItemTouchListener(blockScroll)
    }

    private fun onAction(action: CandidatePinAction, word: String) {
        closeMenu()
        // The list and the pin state are captured before the action changes them, so Undo can
        // restore both.
        val before = source
        val wasPinned = pins.isPinned(word)
        val message = when (action) {
            CandidatePinAction.PIN -> R.string.candidate_toast_pinned.also { pins.pin(word) }
            CandidatePinAction.UNPIN -> R.string.candidate_toast_unpinned.also { pins.unpin(word) }
            // A delete also drops the word's pin along with the user word.
            CandidatePinAction.DELETE -> R.string.candidate_toast_deleted.also {
                pins.unpin(word)
                userWords.remove(word)
            }
        }
        // A delete shows the list without the word; pin and unpin show the same list, reordered by
        // the new pin state.
        show(if (action == CandidatePinAction.DELETE) before - word else before, cause = "pin_action")
        showToast(context.getString(message, word)) {
            if (action == CandidatePinAction.DELETE) userWords.add(word)
            // Undo restores the earlier pin state, but pin puts the word at the front of the pin
            // order: with pins [x, y], unpinning y and then undoing gives [y, x].
            if (wasPinned) pins.pin(word) else pins.unpin(word)
            show(before, cause = "pin_undo")
        }
    }

    /**
     * Only one toast is shown: any previous one is removed first, and tapping Undo removes this
     * toast before calling onUndo.
     */
    private fun showToast(message: String, onUndo: () -> Unit) {
        toast?.let(::removeView)
        val view = CandidatePinToastView(context)
        view.show(message) {
            removeView(view)
            toast = null
            onUndo()
        }
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        toast = view
        // The timer removes only the toast it belongs to, so an older timer never hides a newer
        // toast.
        postDelayed({ if (toast === view) { removeView(view); toast = null } }, TOAST_MS)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val item = FrameLayout(parent.context)
            item.addView(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                setPadding(12.dp, 0, 12.dp, 0)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            // The pin overlay becomes child 1, over the text at child 0; onBindViewHolder finds
            // both by these indices.
            ViewMoreCandidatePinOverlayBinding.inflate(LayoutInflater.from(parent.context), item, true)
            item.layoutParams = RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(item) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = holder.itemView as FrameLayout
            val word = shown[position]
            (item.getChildAt(0) as TextView).text = word
            item.getChildAt(1).visibility = if (pins.isPinned(word)) View.VISIBLE else View.GONE
            item.setOnClickListener { onPick(word) }
            item.setOnLongClickListener {
                // The position is read at the time of the long press, not at bind time, so it
                // matches where the item is now.
                openMenu(holder.bindingAdapterPosition)
                true
            }
        }
    }

    private companion object {
        /**
         * How long, in milliseconds, the pin toast stays before it hides itself.
         */
        const val TOAST_MS = 3000L
    }
}
