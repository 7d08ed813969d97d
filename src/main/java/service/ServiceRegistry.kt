/*
 * A service lookup whose default answers from SafeServiceManager, giving null for an unregistered
 * interface.
 */
package service

import services.SafeServiceManager

/** Looks services up in [SafeServiceManager]. */
interface ServiceRegistry {
    fun <T> find(type: Class<T>): T?

    object Defaults : ServiceRegistry {
        override fun <T> find(type: Class<T>): T? = SafeServiceManager.get(type)
    }
}
