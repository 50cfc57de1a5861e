package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.createReSharperTool
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ReSharperToolPostInstaller(private val reSharperInstaller: ReSharperInstaller) :
    ToolPostInstaller {

    override suspend fun execute(installedTool: InstalledTool, channelState: ChannelState.HasTargetBuild): InstalledTool {
        val buildData = channelState.build.build.reSharperData ?: return installedTool
        Logger.info("Installing ReSharper Tools ${installedTool.versionName} (${installedTool.buildNumber})")
        val currentExtension = getReSharperExtension(installedTool)
        val updatedExtension = ReSharperToolExtension(
            hive = currentExtension?.hive,
            activeBuild = currentExtension?.activeBuild,
            firstInstallArguments = buildData.firstInstallArgs,
            repeatInstallArguments = buildData.subsequentInstallArgs,
            uninstallArguments = buildData.uninstallArgs,
            wizardArguments = buildData.wizardArgs,
        )
        val reSharperTool = createReSharperTool(updatedExtension, installedTool, channelState.channel.installationDirectory)
        // If install throws, the exception propagates and no updated tool is returned.
        reSharperInstaller.install(reSharperTool)

        // Replace an existing ReSharper extension, or append one if there is none
        return installedTool.copy(launchArgumentsDefault = reSharperInstaller.getWizardArguments(reSharperTool)).let {
            if (it.extensions.any { it is ReSharperToolExtension }) {
                if (it.extensions.none { it is ReSharperToolExtension }) {
                    it.copy(extensions = it.extensions + updatedExtension)
                } else {
                    it.copy(extensions = it.extensions.mapNotNull {
                        if (it is ReSharperToolExtension) {
                            updatedExtension
                        } else {
                            it
                        }
                    })
                }
            } else {
                it.copy(extensions = it.extensions + updatedExtension)
            }
        }
    }
}
