package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Writes the per-tool IDE settings (VM options location, heap size, directories) into the IDE's files.
 */
interface IntelliJSettingsUpdater {
    suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories,
    )
}
