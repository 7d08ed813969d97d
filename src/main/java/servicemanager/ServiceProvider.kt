package servicemanager

import services.SafeServiceManager

/** Looks services up in [SafeServiceManager]. */
interface ServiceProvider {
    object Registry {
        @JvmStatic
        fun <T> getService(type: Class<T>): T? = SafeServiceManager.get(type)
    }
}
