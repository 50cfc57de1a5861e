package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Additional install steps might be applied differently for the same tool depending on the integration plugin.
 * For example, a plugin might not need to perform certain action and instead provide an alternative command.
 * Another plugin might find a different path to install/uninstall a tool.
 * To hook into those additional install steps, it is necessary to attach a listener that can react on them depending on the situation.
 */
interface InstallStepAdjuster {

    /**
     * Modify an additional install step according to the integration-specific needs.
     *
     * @return the modified [AdditionalInstallStep]. `null` if the install step should not be added.
     */
    suspend fun adjustInstallStep(
        installStep: AdditionalInstallStep,
        toolInstance: ToolInstance,
        unscopedInstallPath: Path,
        scopedInstallPath: Path
    ): AdditionalInstallStep?

    /**
     * Modify an additional install step command according to the integration-specific needs.
     *
     * @return the modified [Command]. `null` if the command should not be executed.
     */
    suspend fun adjustInstallStepCommand(
        command: Command,
        toolInstance: ToolInstance,
        installPath: Path
    ): Command?

    /**
     * Cleanup changes made to the installation for an additional install step
     */
    fun cleanupInstallStep(installStep: AdditionalInstallStep, installPath: Path)
}
