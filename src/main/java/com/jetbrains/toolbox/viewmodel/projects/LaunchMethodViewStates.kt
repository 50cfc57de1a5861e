package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod

/**
 * How a project's launch method is offered: the tool's name and icon. An installed tool that is gone
 * from [toolManager] offers nothing.
 */
internal fun toViewState(launchMethod: LaunchMethod, toolManager: ToolManager): LaunchMethodViewState? = when (launchMethod) {
    is InstalledToolOpenProject -> toolManager.model.value[launchMethod.channelId]?.tool?.let { tool ->
        InstalledToolLaunchMethodViewState(tool.toolName, tool.icon?.let { ImageKey(it.value) } ?: GenericImageKeys.local, launchMethod.id.value)
    }
    is RemoteToolLaunchMethod ->
        InstalledToolLaunchMethodViewState(launchMethod.presentableName, launchMethod.icon?.let(::ImageKey) ?: GenericImageKeys.local, launchMethod.id.value)
    is UriLaunchMethod ->
        InstalledToolLaunchMethodViewState(launchMethod.title, launchMethod.iconUrl?.let(::ImageKey) ?: GenericImageKeys.externalLink, launchMethod.id.value)
    is AvailableToolInstallAndOpenProject -> AvailableToolLaunchMethodViewState(launchMethod.toolId.toString(), GenericImageKeys.download)
    is RemoteAvailableToolLaunchMethod -> AvailableToolLaunchMethodViewState(launchMethod.presentableName, GenericImageKeys.download)
}
