package imagekey

object ImageKeys {
    /** The image's key: its url without query or fragment, so that re-signed urls of one image match. */
    fun fromUrl(url: String): String = url.substringBefore('#').substringBefore('?')
}
