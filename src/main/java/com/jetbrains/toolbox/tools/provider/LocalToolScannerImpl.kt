/*
 * Finds installed tools under given directories and reports each one as a Changed update. scan
 * passes each requested root to scanPath, which tests the directory with scanTool and, if no tool
 * is found, recurses into subdirectories until its level budget runs out. scanTool skips working
 * copies and directories holding the ignore marker, then asks the providers. The original
 * PathToScan is passed down the recursion, so a root's desktop file reaches every tool found
 * beneath it.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.io.canonicalizeOrNull
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okio.FileSystem
import okio.Path

class LocalToolScannerImpl (
    private val fileSystem: FileSystem,
    private val ignoreMarkerPath: Path,
    private val detectedToolInfoProviders: List<DetectedToolInfoProvider>,
    private val workingCopyManager: WorkingCopyManager,
    private val isInstallationDirectory: (path: Path) -> Boolean = { false },
) : LocalToolScanner {

    // Roots are scanned one after another, in collection order, and nothing runs until the flow is
    // collected.
    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> {
        return flow {
            pathsToScan.forEach {
                emitAll(
                    scanPath(
                        path = it.path,
                        levels = it.levels,
                        original = it
                    )
                )
            }
        }
    }

    private fun scanPath(path: Path, levels: Int, original: PathToScan): Flow<DetectedToolUpdate.Changed> {
        return flow {
            if (!fileSystem.exists(path)) {
                return@flow
            }

            if (levels < 0) {
                return@flow
            }

            var tool = scanTool(path, original = original)
            // A detected tool ends the walk here, so tools nested inside another tool's directory
            // are never reported.
            if (tool != null) {
                emit(DetectedToolUpdate.Changed(listOf(tool)))
                return@flow
            }
            if (isInstallationDirectory(path)) return@flow
            // With levels = 1, the root's child directories are scanned with levels 0: each is
            // checked itself but not descended into.
            if (levels < 1) {
                return@flow
            }
            // An unlistable directory yields null and is skipped; files and entries without
            // metadata are ignored.
            fileSystem
                .listOrNull(path)
                ?.forEach {
                    if (fileSystem.metadataOrNull(it)?.isDirectory == true) {
                        emitAll(
                            scanPath(
                                path = it,
                                levels = levels - 1,
                                original = original
                            )
                        )
                    }
                }
        }
    }

    override suspend fun scanTool(path: Path): DetectedToolInstance? {
        return scanTool(
            path = path,
            original = null
        )
    }

    private suspend fun scanTool(path: Path, original: PathToScan?): DetectedToolInstance? {
        if (workingCopyManager.isWorkingCopy(path) || fileSystem.exists(path.resolve(ignoreMarkerPath))) {
            return null
        }
        // The first provider returning non-null wins, so list order sets priority.
        val info = detectedToolInfoProviders
            .firstNotNullOfOrNull {
                it.provideFor(path)
            } ?: return null

        return DetectedToolInstance(
            installationDirectory = fileSystem.canonicalizeOrNull(path) ?: path,
            productInfo = info.productInfo,
            icon = info.icon,
            desktopFile = (original as? PathToScanWithDotDesktop)?.desktopFile
        )
    }

}
