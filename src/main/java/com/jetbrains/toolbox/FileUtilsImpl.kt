/*
 * Owns a temp directory: it creates named temp paths under it and deletes paths in the background
 * on the given coroutine scope. At construction it captures the directory's current entries as
 * leftovers. A later retain call deletes those leftovers except the paths the caller keeps, then
 * forgets the list, so only the first retain call deletes anything.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.io.getTempDirectory
import com.jetbrains.toolbox.common.io.listOrNull
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.tinylog.kotlin.Logger

class FileUtilsImpl(
    private val tempDirectory: Path,
    private val coroutineScope: CoroutineScope
) : FileUtils {
    /**
     * The snapshot is taken once, at construction; a directory that cannot be listed yields an
     * empty list.
     */
    private var leftovers: List<Path> = tempDirectory.listOrNull() ?: emptyList()

    override fun createTempDirectory(prefix: String): Path = newTempPath(prefix).also { Files.createDirectories(it) }

    fun newTempPath(prefix: String): Path = tempDirectory.getTempDirectory(prefix)

    fun getTempDirectory(name: String): Path = tempDirectory.resolve(name)

    override fun asyncDelete(path: Path): Deferred<Boolean> =
        asyncDelete(listOf(path))

    /**
     * Each path is attempted even after an earlier failure, because the delete call sits before &&
     * and so is never short-circuited; the Deferred is true only if every deletion succeeded.
     */
    private fun asyncDelete(paths: List<Path>) = coroutineScope.async {
        var acc = true
        paths.forEach { path ->
            if (path.startsWith(tempDirectory))
                Logger.debug("Removing temp path '$path'")
            else
                Logger.info("Removing path '$path'")
            acc = path.forceDeleteRecursively() && acc
        }
        acc
    }

    // Deletes the leftovers found at startup, except the retained paths
    fun retain(paths: Collection<Path>) {
        Logger.info("Retained the following ${paths.size} path(s): $paths")
        // List minus collection drops every leftover equal to a retained path. The returned
        // Deferred is not awaited.
        asyncDelete(leftovers - paths)
        leftovers = emptyList()
    }
}
