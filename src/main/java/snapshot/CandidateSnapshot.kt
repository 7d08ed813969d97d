package snapshot

/** The candidates the bar shows, with the trace span of the input that produced them. */
class CandidateSnapshot(val candidates: List<String>, val traceId: Long, val version: Int, val cause: String)
