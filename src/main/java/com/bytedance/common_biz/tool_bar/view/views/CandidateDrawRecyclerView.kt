/*
 * Extends RecyclerView to report when candidates have been drawn and to close a candidate tracing
 * span at the end of dispatchDraw. The owner sets snapshotForTrace and onCandidatesDrawn. The
 * snapshot is read before drawing and compared by identity afterwards, so a span ends only if the
 * drawn data was not replaced. A span already ended, or one whose start is later than now, is not
 * finished here.
 */
package com.bytedance.common_biz.tool_bar.view.views

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import androidx.recyclerview.R
import androidx.recyclerview.widget.RecyclerView
import snapshot.CandidateSnapshot
import tracing.CandidateTracer

class CandidateDrawRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.recyclerViewStyle,
) : RecyclerView(context, attrs, defStyleAttr) {
    var snapshotForTrace: (() -> CandidateSnapshot?)? = null
    var onCandidatesDrawn: (() -> Unit)? = null

    override fun dispatchDraw(canvas: Canvas) {
        val shouldTrace = CandidateTracer.isEnabled && CandidateTracer.spans.isNotEmpty()
        // The snapshot is read before super.dispatchDraw so that a snapshot replaced during
        // drawing can be detected afterwards.
        val traceSnapshot = if (shouldTrace) snapshotForTrace?.invoke() else null
        super.dispatchDraw(canvas)
        // Only a visible list that has children and no pending adapter updates counts as drawn, so
        // an empty or half-updated layout does not fire the callback.
        if (isShown && childCount > 0 && !hasPendingAdapterUpdates()) {
            onCandidatesDrawn?.invoke()
        }
        // The identity check drops the trace when the owner now returns a different snapshot
        // object than the one read before the draw.
        if (traceSnapshot == null || snapshotForTrace?.invoke() !== traceSnapshot || !isShown || childCount <= 0 || hasPendingAdapterUpdates() || !CandidateTracer.isEnabled) return
        val draw = traceSnapshot
        val traceId = draw.traceId
        // A snapshot whose traceId is 0 records no draw time and closes no span.
        if (traceId != 0L && CandidateTracer.spans.isNotEmpty()) {
            CandidateTracer.recordDrawTime(SystemClock.elapsedRealtimeNanos())
            val span = CandidateTracer.spans[traceId] ?: return
            // A nonzero endTime means an earlier draw already closed this span, so later redraws
            // leave it untouched.
            if (span.endTime != 0L) return
            val now = SystemClock.elapsedRealtimeNanos()
            // A draw end before the span's start is impossible; abandon the span instead of recording it.
            if (now < span.startTime) {
                CandidateTracer.abandon(traceId, "invalid_candidate_time", false)
                return
            }
            span.endTime = now
            if (CandidateTracer.isVerbose) {
                CandidateTracer.logEndpoint(span, "D", now, "endpoint=candidate_dispatch_draw_end version=${draw.version} cause=${draw.cause}")
            }
            CandidateTracer.finish(span)
        }
    }
}
