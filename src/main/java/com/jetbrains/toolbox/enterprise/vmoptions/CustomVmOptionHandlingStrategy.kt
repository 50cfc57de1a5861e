/*
 * Functional interface that turns requested enterprise VM options into a resulting list, given the
 * file's current options and the enterprise options recorded earlier.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
fun interface CustomVmOptionHandlingStrategy {
  fun process(
    enterpriseVmOptions: List<EnterpriseVmOption>,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>,
  ): List<EnterpriseVmOption>

  companion object
}
