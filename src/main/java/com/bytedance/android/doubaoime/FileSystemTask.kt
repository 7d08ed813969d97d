/*
 * Sums the bytes under the parent of filesDir by entry type and logs the totals; kinds other than
 * CALCULATE do nothing.
 */
package com.bytedance.android.doubaoime

import com.bytedance.android.input.basic.IAppGlobals
import com.bytedance.android.input.basic.data_storage.file.ImeFileType
import java.io.File
import java.nio.file.Files
import q4.TaskLogger

/**
 * A file-system task of the app's data directory; [kind] 1 calculates the bytes it holds by
 * [ImeFileType] and logs them.
 */
class FileSystemTask(private val kind: Int) : Runnable {
    override fun run() {
        if (kind != CALCULATE) return
        val sizes = sortedMapOf<ImeFileType, Long>()
        val root = IAppGlobals.context.filesDir.parentFile ?: return
        // merge starts each type at its first entry's length and adds each later entry's length to
        // that total.
        root.walkTopDown().forEach { file -> sizes.merge(typeOf(file), file.length(), Long::plus) }
        TaskLogger.logInfo("calculate", sizes.toString())
    }

    private fun typeOf(file: File): ImeFileType = when {
        // Links are tested first because isDirectory follows them, so a link to a directory counts
        // as LINK.
        Files.isSymbolicLink(file.toPath()) -> ImeFileType.LINK
        file.isDirectory -> ImeFileType.DIRECTORY
        file.isFile -> ImeFileType.FILE
        else -> ImeFileType.OTHER
    }

    companion object {
        const val CALCULATE = 1
    }
}
