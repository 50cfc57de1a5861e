/*
 * Finds the tools installed as Linux snaps by listing each snap's current-revision directory under
 * the snap root. It yields nothing off Linux or when the root is missing.
 */
package com.jetbrains.toolbox.snap

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/** The tools installed as Linux snaps: the current revision of each snap under [snapRoot]. */
class SnapPathProvider(
    private val fileSystem: FileSystem,
    private val snapRoot: Path = "/snap".toPath(),
) : LocalToolPathProvider {
    override suspend fun getPathsToScan(): Collection<PathToScan> {
        if (!Os.isLinux || !fileSystem.exists(snapRoot)) return emptyList()
        // An unreadable root gives an empty list. A snap without a current entry, or whose current
        // entry is not a directory, is skipped.
        return fileSystem.listOrNull(snapRoot).orEmpty()
            .map { it / "current" }
            .filter { fileSystem.metadataOrNull(it)?.isDirectory == true }
            .map { PathToScan(it, 0) }
    }
}
