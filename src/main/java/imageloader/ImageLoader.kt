/*
 * Loads images from their url on the background pool and shows them in their view on the main
 * thread, fading in when asked. A newer load or clear of the view drops the older result.
 */
package imageloader

import android.graphics.BitmapFactory
import android.widget.ImageView
import executor.ExecutorHolder
import java.net.URL
import java.util.WeakHashMap

object ImageLoader {
    private val pending = WeakHashMap<ImageView, ImageRequest>()

    fun load(request: ImageRequest) {
        val view = request.targetView
        pending[view] = request
        ExecutorHolder.get().execute {
            val bitmap = runCatching { URL(request.url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            ExecutorHolder.executeDelayed(0) {
                if (pending[view] !== request) return@executeDelayed
                pending.remove(view)
                if (bitmap != null) {
                    view.setImageBitmap(bitmap)
                    if (request.showAnimation) {
                        view.alpha = 0f
                        view.animate().alpha(1f)
                    }
                }
                request.callback()
            }
        }
    }

    fun clear(view: ImageView) {
        pending.remove(view)
    }
}
