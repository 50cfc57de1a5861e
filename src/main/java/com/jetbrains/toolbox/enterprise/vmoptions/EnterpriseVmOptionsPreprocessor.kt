package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

import org.jetbrains.annotations.VisibleForTesting

/**
 * Processes custom VM options by passing them through each of the
 * custom VM options-handling strategies in turn.
 *
 * The existing [VmOption]s and the existing [EnterpriseVmOption]s are given to every strategy.
 */
@VisibleForTesting
class EnterpriseVmOptionsPreprocessor(
    private val customVmOptionsHandlingStrategies: Iterable<CustomVmOptionHandlingStrategy>,
) {
    /**
     * Each strategy receives the previous one's output, so strategy order matters; with no
     * strategies the input list is returned unchanged.
     */
    fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>
    ) = customVmOptionsHandlingStrategies.fold(enterpriseVmOptions) { eVOTA, strategy ->
        strategy.process(eVOTA, existingVmOptions, existingEnterpriseVmOptions)
    }
}
