/*
 * Removes the VM options that the enterprise configuration put on a tool instance, then returns
 * the instance after the updater clears those options from it. It first requires an enterprise
 * extension on the instance's channel that carries enterprise VM options; otherwise the instance
 * comes back unchanged. For IntelliJ channels with a resolvable vmoptions file, it edits that
 * file, dropping every enterprise option except Xmx and every predefined system property name.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseVmOptionsCleanupStep(
    private val vmOptionsManager: VmOptionsManager,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val enterprisePredefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val vmOptionsUtil: VmOptionsUtil,
) : EnterpriseToolConfigurationStep {
    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // With no enterprise extension, or no enterprise VM options on it, the updater is never
        // called and the same instance is returned.
        val extension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) ?: return toolInstance
        val enterpriseVmOptions = extension.enterpriseVmOptions ?: return toolInstance
        // Non-IntelliJ channels skip the file edit but still reach the updater below.
        toolInstance.channel.getIntellij()?.let {
            // Xmx is left in place, everything else set by the enterprise is removed
            val vmOptionsToRemove = enterpriseVmOptions.map { VmOption.createVmOption(it.option.value) }.filterNot { it is VmOption.Xmx }

            // If no vmoptions path resolves, the file is left alone and the updater still runs.
            vmOptionsUtil.vmoptionsPath(toolInstance)?.let { vmOptionsPath ->
                vmOptionsManager.edit(vmOptionsPath) {
                    vmOptionsToRemove.forEach { removeVmOption(it) }
                    // These names are removed whether or not they appear among this channel's
                    // enterprise VM options.
                    enterprisePredefinedVmOptionsProvider.predefinedSystemVmOptionsNames.forEach {
                        removeSystemProperty(it)
                    }
                }
            }
        }
        // Runs whenever enterprise VM options exist, whether or not any file was edited.
        return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)
    }
}
