/*
 * A service lookup whose default answers from SafeServiceManager, giving null for an unregistered
 * interface.
 */
package spi

import services.SafeServiceManager

/** Looks services up in [SafeServiceManager]. */
interface ServiceLocator {
    fun <T> find(type: Class<T>): T?

    object Default : ServiceLocator {
        override fun <T> find(type: Class<T>): T? = SafeServiceManager.get(type)
    }
}
