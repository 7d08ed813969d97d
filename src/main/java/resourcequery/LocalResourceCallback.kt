package resourcequery

import java.io.File
import resourcemodel.ResourceCallback

/** Gets the downloaded file of a resource, or null when there is none. */
interface LocalResourceCallback : ResourceCallback<File?>
