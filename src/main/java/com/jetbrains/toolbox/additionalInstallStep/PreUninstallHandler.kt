/*
 * Runs a tool's pre-uninstall steps when the tool is uninstalled, serving as a
 * ToolUninstallHandler. The handler passes the steps from the tool's preUninstall section to the
 * adjusters' applyAdditionalInstallSteps extension with the injected launcher, file system and
 * file utilities.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

import okio.FileSystem

class PreUninstallHandler(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
) : ToolUninstallHandler {

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val beforeUninstallSteps = toolInstance.tool.preUninstall.steps

        // An empty step list reports NotSupported rather than Success, so a tool without steps is
        // not counted as handled.
        return if (beforeUninstallSteps.isEmpty()) {
            UninstallResult.NotSupported
        } else {
            adjusters.applyAdditionalInstallSteps(
                beforeUninstallSteps,
                toolInstance,
                processLauncher,
                fileSystem,
                fileUtils
            )
            UninstallResult.Success
        }
    }

}
