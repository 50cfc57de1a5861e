/*
 * Applies enterprise-provisioned VM options to a tool's vmoptions file and records on the tool's
 * channel which of them are in effect. The file location comes from VmOptionsUtil. The current
 * options are snapshotted, then edited through VmOptionsManager with add and remove operations
 * plus the predefined system options. Option strings from before and after the edit are compared.
 * The result is a copied ToolInstance whose enterprise extension lists the kept options and whose
 * IntelliJ extensions carry the resulting xmx; with nothing to apply or no file path, the
 * enterprise list is cleared instead.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.AbstractEnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseVmOptionsManager(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
    private val vmOptionsUtil: VmOptionsUtil,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) {

    /** Just applies predefined system VM options from [EnterprisePredefinedVmOptionsProvider] */
    suspend fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
        // Without a resolvable vmoptions path nothing is edited.
        val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return
        val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
        vmOptionsManager.edit(vmOptionsPath) { applyVmOptions(predefinedVmOptions) }
    }

    suspend fun applyVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseVmOption>,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path,
    ): ToolInstance {
        if (vmOptions.isEmpty()) {
            Logger.info("There are no VM options to apply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            // An empty list still clears previously recorded enterprise options, so the channel
            // keeps no stale entries.
            return toolInstance.withoutEnterpriseVmOptions()
        }

        val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance)
        if (vmOptionsPath == null) {
            Logger.warn("Can't apply VM options. VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance.withoutEnterpriseVmOptions()
        }

        // The snapshot must be read before editing so that removals can later be found by set
        // difference on string forms.
        val initialOptions = vmOptionsManager.createProvider(vmOptionsPath).options
        val initialOptionsStringValues = initialOptions
            .map { vmOption -> vmOption.toString() }
            .toSet()

        // Each option is added and then removed when its mode reports both. Predefined system
        // options are applied after all enterprise operations.
        val vmOptionsProvider = vmOptionsManager.edit(vmOptionsPath) {
            vmOptions.forEach { vmOption ->
                if (vmOption.provisionMode.isAddOperation) {
                    applyVmOption(VmOption.createVmOption(vmOption.option.value))
                }
                if (vmOption.provisionMode.isRemoveOperation) {
                    removeVmOption(VmOption.createVmOption(vmOption.option.value))
                }
            }
            applyVmOptions(predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath))
        }

        val currentOptionsStringValues = vmOptionsProvider.options
            .map { vmOption -> vmOption.toString() }
            .toSet()

        // For example, initial {-Xmx2g, -ea} and current {-Xmx2g} give removed {-ea}.
        val removedOptionsStringValues = initialOptionsStringValues - currentOptionsStringValues

        // Used only for the log line below. Raw option values are matched exactly against string
        // forms, so an option whose toString differs from its value is not counted.
        val appliedOptions = vmOptions.filter { vmOption ->
            (vmOption.provisionMode.isAddOperation && currentOptionsStringValues.contains(vmOption.option.value)) ||
                    (vmOption.provisionMode.isRemoveOperation && removedOptionsStringValues.contains(vmOption.option.value))
        }

        // Filters the full server-side set rather than the vmOptions argument. ONCE modes are
        // always kept. Permanent modes are kept only while the file matches them, for example an
        // ADD_PERMANENTLY option is dropped once it is absent. UNKNOWN modes are never kept.
        val allEnterpriseAppliedOptions = enterpriseVmOptions.enterpriseVmOptions.filter {
            when(it.provisionMode) {
                ProvisionMode.ADD_ONCE,
                ProvisionMode.REMOVE_ONCE -> true
                ProvisionMode.ADD_PERMANENTLY -> currentOptionsStringValues.contains(it.option.value)
                ProvisionMode.REMOVE_PERMANENTLY -> !currentOptionsStringValues.contains(it.option.value)
                ProvisionMode.UNKNOWN -> false
            }
        }


        Logger.info("Applied the following VM options $appliedOptions to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        val modifiedChannel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
            it.copyCustomized(allEnterpriseAppliedOptions)
        }

        // The xmx read from the edited file replaces xmx on every IntelliJChannelExtension, and
        // becomes null when the file has none. Other extensions pass through unchanged.
        return toolInstance.copy(channel = modifiedChannel.copy(
            extensions = modifiedChannel.extensions.map { extension ->
                (extension as? IntelliJChannelExtension)?.copy(xmx = vmOptionsProvider.xmx?.value) ?: extension
            }
        ))
    }

    /**
     * Replaces the recorded enterprise options with an empty list and leaves the rest of the
     * instance as is.
     */
    private fun ToolInstance.withoutEnterpriseVmOptions() =
        copy(
            channel = enterpriseChannelExtensionModifier.withModifiedExtension(channel) {
                it.copyCustomized(emptyList())
            }
        )
}
