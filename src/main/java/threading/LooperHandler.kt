/*
 * A Handler bound to the given Looper; the files reach it as threading and handler.LooperHandler.
 */
package threading

import android.os.Handler
import android.os.Looper

open class LooperHandler(looper: Looper) : Handler(looper)
