package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * What to start: the tool's directory, its command and the tool's own arguments.
 */
data class ToolParameters(
    val installationDirectory: Path,
    val command: Path? = null,
    val arguments: List<String> = emptyList(),
) {
    /**
     * A program run from [workingDir] that needs no command of its own, such as an installer.
     */
    constructor(workingDir: Path) : this(installationDirectory = workingDir)

    companion object {
        fun of(toolInstance: ToolInstance): ToolParameters = of(toolInstance.tool, toolInstance.channel)

        /**
         * The tool's own arguments; those added to the channel are the caller's to pass.
         */
        fun of(tool: InstalledTool, channel: Channel): ToolParameters =
            ToolParameters(channel.installationDirectory, ToolInstance(channel, tool).getLaunchCommand(), tool.launchArgumentsDefault)

        /**
         * An executable outside any channel, run from its own directory.
         */
        fun of(executable: Path, arguments: List<String>): ToolParameters =
            ToolParameters(executable.parent ?: executable, executable, arguments)
    }
}
