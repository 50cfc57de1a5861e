/*
 * Supplies the additional headers of whichever enterprise config is current at call time, or an
 * empty map when none is loaded.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.CustomHeaderSource

class EnterpriseCustomHeaderContributor(private val configManager: EnterpriseConfigManager) :
  CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.EXTERNAL

  override fun customHeaders(): Map<String, String> {
    return configManager.config.value?.machineConfig?.additionalHeaders ?: emptyMap()
  }
}
