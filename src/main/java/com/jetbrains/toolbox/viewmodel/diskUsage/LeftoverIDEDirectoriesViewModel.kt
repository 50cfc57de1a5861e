package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Instant
import okio.Path

/**
 * The directories that uninstalled tools left behind, on this machine or a remote one, and cleaning them.
 */
interface LeftoverIDEDirectoriesViewModel {
    /** Null until the first scan is done. */
    val state: StateFlow<LeftoverIDEDirectoriesViewState?>
    fun cleanLeftoverDirectories(tool: LeftoverTool, generator: UIGenerator)
    fun cleanAllLeftoverDirectories(generator: UIGenerator)
    fun openInFileManager(path: Path)
}

/** [fileManagerName] is null where the directories can't be shown (a remote machine). */
data class LeftoverIDEDirectoriesViewState(val fileManagerName: String?, val tools: List<ToolWithInfo>) {
    /** [lastModifiedAt] is [Instant.DISTANT_PAST] when unknown. */
    data class ToolWithInfo(val tool: LeftoverTool, val paths: List<String>, val totalSize: FileSize, val lastModifiedAt: Instant)
}
