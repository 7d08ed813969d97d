package ia

import ka.EnabledModelRegistry

/** Where the enabled offline model lies on this device, if one is enabled. */
object ModelPathProvider {
    fun localPath(): String? = EnabledModelRegistry.enabledRecord()?.path
}
