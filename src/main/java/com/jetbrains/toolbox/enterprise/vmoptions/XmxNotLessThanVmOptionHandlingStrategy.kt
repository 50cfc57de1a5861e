package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

/**
 * Keeps a larger -Xmx that the user set: the organisation's -Xmx is dropped when the file already holds one at
 * least as large that the organisation did not put there.
 */
internal class XmxNotLessThanVmOptionHandlingStrategy : CustomVmOptionHandlingStrategy {
  override fun process(
    enterpriseVmOptions: List<EnterpriseVmOption>,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>,
  ): List<EnterpriseVmOption> {
    val existingXmx = existingVmOptions.filterIsInstance<VmOption.Xmx>().lastOrNull() ?: return enterpriseVmOptions
    if (existingEnterpriseVmOptions.any { VmOption.createVmOption(it.option.value) == existingXmx }) return enterpriseVmOptions
    return enterpriseVmOptions.filterNot {
      val option = VmOption.createVmOption(it.option.value)
      it.provisionMode.isAddOperation && option is VmOption.Xmx && option <= existingXmx
    }
  }
}
