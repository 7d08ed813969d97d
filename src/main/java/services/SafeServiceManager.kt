/*
 * The one service registry. The Application registers each implementation that the code marks
 * @ServiceImpl or @DowngradeImpl; every lookup form the files use answers from here, creating the
 * implementation once on first use. An interface with no implementation answers null.
 */
package services

object SafeServiceManager {
    private val factories = HashMap<Class<*>, Lazy<Any>>()

    /** Registers [impl] under every interface it implements. */
    @JvmStatic
    @Synchronized
    fun register(impl: Class<*>) {
        val created = lazy {
            // A Kotlin object is its INSTANCE field; any other class is made by its no-argument constructor.
            runCatching { impl.getField("INSTANCE").get(null) }.getOrNull() ?: impl.getDeclaredConstructor().newInstance()
        }
        for (type in impl.interfaces) {
            factories[type] = created
        }
    }

    @JvmStatic
    @Synchronized
    fun <T> get(type: Class<T>): T? = factories[type]?.let { type.cast(it.value) }
}
