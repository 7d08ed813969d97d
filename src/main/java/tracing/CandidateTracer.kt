package tracing

import android.os.SystemClock
import android.util.Log

/**
 * Traces how long a key press takes to show its candidates: a span starts when the candidates are
 * asked for and ends when the candidate list has drawn them.
 */
object CandidateTracer {
    private const val TAG = "CandidateTracer"

    class Span(val traceId: Long, val startTime: Long) {
        var endTime = 0L
    }

    var isEnabled = true
    var isVerbose = false
    val spans: MutableMap<Long, Span> = LinkedHashMap()
    var lastDrawTime = 0L
        private set
    private var nextId = 1L

    /** Starts a span and gives its id. */
    fun start(): Long {
        val id = nextId++
        spans[id] = Span(id, SystemClock.elapsedRealtimeNanos())
        return id
    }

    fun recordDrawTime(time: Long) {
        lastDrawTime = time
    }

    fun abandon(traceId: Long, reason: String, log: Boolean) {
        spans.remove(traceId)
        if (log) Log.w(TAG, "abandon trace=$traceId reason=$reason")
    }

    fun logEndpoint(span: Span, level: String, time: Long, message: String) {
        Log.d(TAG, "$level trace=${span.traceId} t=$time $message")
    }

    fun finish(span: Span) {
        spans.remove(span.traceId)
        Log.i(TAG, "trace=${span.traceId} candidate_latency_ms=${(span.endTime - span.startTime) / 1_000_000.0}")
    }
}
