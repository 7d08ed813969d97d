package imageloader

import android.content.Context
import android.widget.ImageView

/** An image to load from [url] into [targetView]; [callback] runs once the load reports back. */
class ImageRequest(
    val context: Context,
    val url: String,
    val targetView: ImageView,
    val showAnimation: Boolean,
    val callback: () -> Unit,
)
