/*
 * Launches local projects through installed tools. launch dispatches on the launch method: an
 * installed-tool method opens a file-system project by its path or passes a repository's clone URL
 * to the tool as a checkout link, while an install-and-open method only reports the tool as
 * missing. Both installed-tool paths read the channel from the tool manager's current model to get
 * the tool id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import okio.FileSystem

internal class LocalProjectLauncher(
    private val toolLaunchManager: ToolLaunchManager,
    private val toolManager: ToolManager,
    private val availableTools: AvailableToolsFacade,
    private val fileSystem: FileSystem
) : ProjectLauncher {

    /**
     * Every project that is not a RemoteProject passes, including kinds that launch then ignores.
     */
    override fun canLaunch(project: Project): Boolean = project !is RemoteProject

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        when (launchMethod) {
            is InstalledToolOpenProject -> when (project) {
                is FileSystemProject -> openWithInstalled(project = project, installedToolOpenProject = launchMethod)

                is VcsRepository -> cloneWithInstalled(project = project, installedToolOpenProject = launchMethod)

                else -> Unit
            }

            is AvailableToolInstallAndOpenProject -> {
                // The latest stable build is looked up only to name the tool in the error: a found
                // build gives tool name plus version, none gives the raw tool id.
                val buildOrNull = availableTools.builds.queryBuildOrNull(
                    predicate = BuildPredicate.latestStable(toolId = launchMethod.toolId)
                )
                val toolName = buildOrNull?.run { "${tool.name} ${version.name}" } ?: launchMethod.toolId.value

                // This branch always throws, as this launcher does not install tools.
                throw ToolNotInstalledException(toolName = toolName)
            }

            else -> Unit
        }
    }

    private suspend fun openWithInstalled(
        project: FileSystemProject,
        installedToolOpenProject: InstalledToolOpenProject
    ) {
        // The path is checked before the model is read, so a missing folder fails with the project
        // id and path.
        if (!fileSystem.exists(path = project.path)) {
            throw ProjectPathDoesNotExistException(
                projectId = project.id,
                projectPath = project.path
            )
        }

        val channel: ChannelState = toolManager.model.value.getValue(key = installedToolOpenProject.channelId)
        toolLaunchManager.launchTool(
            channelId = installedToolOpenProject.channelId,
            toolId = channel.tool.toolId,
            projectPath = project.path.toString()
        )
    }

    @Suppress(
        "SpellCheckingInspection",
        "HttpUrlsUsage"
    )
    private suspend fun cloneWithInstalled(
        project: VcsRepository,
        installedToolOpenProject: InstalledToolOpenProject
    ) {
        val channel: ChannelState = toolManager.model.value.getValue(key = installedToolOpenProject.channelId)
        // The checkout link puts the clone URL in the repo parameter unencoded and asks for the
        // Git4Idea plugin.
        toolLaunchManager.launchTool(
            channelId = installedToolOpenProject.channelId,
            toolId = channel.tool.toolId,
            projectPath = "jetbrains://idea/checkout/git?" +
                    "checkout.repo=${project.cloneUrl}&idea.required.plugins.id=Git4Idea"
        )
    }
}
