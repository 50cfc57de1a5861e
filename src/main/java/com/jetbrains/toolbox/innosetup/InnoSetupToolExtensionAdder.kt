/*
 * After an install, tools whose target build is an Inno Setup package are marked as externally
 * installed and given an InnoSetupToolExtension. Tools of other build types pass through
 * unchanged.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolPostInstaller

class InnoSetupToolExtensionAdder : ToolPostInstaller {
    override suspend fun execute(installedTool: InstalledTool, channelState: ChannelState.HasTargetBuild): InstalledTool {
        // The package type comes from the channel's target build, not from the installed tool.
        if (channelState.build.build.type != ApplicationPackageType.InnoSetup) return installedTool
        val tool = installedTool.copy(installedByExternalInstaller = true)
        // Replace an existing Inno Setup extension, or append a new one
        return if (tool.extensions.any { it is InnoSetupToolExtension }) {
            // Each existing Inno Setup entry is replaced by a fresh instance in the same position,
            // so the order and count of extensions stay the same.
            tool.copy(extensions = tool.extensions.map { if (it is InnoSetupToolExtension) InnoSetupToolExtension() else it })
        } else {
            tool.copy(extensions = tool.extensions + InnoSetupToolExtension())
        }
    }
}
