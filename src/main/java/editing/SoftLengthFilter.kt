package editing

import android.text.InputFilter

/** The internal editor's outer bound: 20,000 chars, room for 10,000 code points of any kind. */
class SoftLengthFilter : InputFilter.LengthFilter(MAX_LENGTH) {
    companion object {
        const val MAX_LENGTH = 20_000
    }
}
