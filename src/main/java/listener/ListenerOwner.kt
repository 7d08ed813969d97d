package listener

import com.bytedance.android.doubaoime.ImeService

/** What the input method's broadcast receivers act on: the running service, until it is destroyed. */
class ListenerOwner(val imeService: ImeService) {
    @Volatile
    var isDestroyed = false
}
