/*
 * A Handler bound to the given Looper; the files reach it as threading and handler.LooperHandler
 * and as handler.AppHandler.
 */
package threading

import android.os.Handler
import android.os.Looper

open class LooperHandler(looper: Looper) : Handler(looper)
