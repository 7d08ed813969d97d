package range

/** A span of the editor's text, from start to end. */
data class TextRange(val start: Int, val end: Int)
