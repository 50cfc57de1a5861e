/*
 * Opens a remote project by finding its environment among the current environments of all
 * providers. It then asks that environment's tool launch manager to open the project with the
 * chosen tool. Only a remote tool launch method opens anything; a method for a tool that is not
 * installed, or any other method, ends in an exception.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.ToolNotInstalledException

/** Opens a remote project with a tool of its environment, through the environment's tool launch manager. */
class RemoteProjectLauncher(private val devEnvironmentManager: DevEnvironmentManager) : ProjectLauncher {
    override fun canLaunch(project: Project): Boolean = project is RemoteProject

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        // canLaunch answers true only for projects that pass this cast; any other project throws
        // here.
        project as RemoteProject
        // Ids are compared in the string form a remote project stores, and the first matching
        // environment wins.
        val environment = devEnvironmentManager.providers.value.asSequence().flatMap { it.environments.value }
            .firstOrNull { it.id.toProjectEnvironmentId() == project.environmentId }
            ?: throw NoSuchElementException("No environment ${project.environmentId}")
        // A project with no paths opens at its location instead.
        when (launchMethod) {
            is RemoteToolLaunchMethod -> environment.toolLaunchManager.launchTool(project.paths.firstOrNull() ?: project.location) {
                // The target is the launch method's channel and tool ids, passed as a lambda to
                // the launch manager.
                ToolLaunchTarget(launchMethod.channelId, launchMethod.toolId)
            }
            is RemoteAvailableToolLaunchMethod -> throw ToolNotInstalledException(launchMethod.presentableName)
            else -> throw IllegalArgumentException("$launchMethod does not open a remote project")
        }
    }
}
