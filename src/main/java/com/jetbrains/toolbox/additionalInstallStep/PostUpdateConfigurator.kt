/*
 * Runs a tool's post-install steps after an update, serving as a ToolUpdateConfigurator. The
 * configurator reads the steps from the updated instance's postInstall section. It passes them to
 * the adjuster list's applyAdditionalInstallSteps extension along with the injected process
 * launcher, file system and file utilities.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem

class PostUpdateConfigurator(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
) : ToolUpdateConfigurator {
    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(trl("Applying additional post-install steps…"))

    override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance {
        adjusters.applyAdditionalInstallSteps(
            toolInstance.tool.postInstall.steps,
            toolInstance,
            processLauncher,
            fileSystem,
            fileUtils
        )
        // The same instance it received is returned, since nothing in this method builds a
        // replacement.
        return toolInstance
    }
}
