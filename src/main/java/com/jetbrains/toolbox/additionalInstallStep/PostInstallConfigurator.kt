/*
 * Implements ToolInstallConfigurator to run a tool's additional post-install steps after
 * installation, skipping tool instances whose install source is Detected. The filtered step list
 * is passed, together with the adjusters, process launcher, file system and file utilities, to
 * applyAdditionalInstallSteps.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

class PostInstallConfigurator(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils
) : ToolInstallConfigurator {

    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Applying additional post-install steps…"))

    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
        // detected tools are excluded from additional post-install steps
        if (toolInstance.channel.history.source == InstallSource.Detected) {
            return toolInstance
        }
        // The step with id intellij.plugins.update is dropped before applying, and the remaining
        // postInstall steps keep their listed order.
        applyAdditionalInstallSteps(
            adjusters, toolInstance.tool.postInstall.steps.filterNot { it.id == "intellij.plugins.update" }, toolInstance, processLauncher, fileSystem, fileUtils
        )

        // The same instance is returned whether or not steps ran, so this configurator never
        // produces a new ToolInstance.
        return toolInstance
    }


}
