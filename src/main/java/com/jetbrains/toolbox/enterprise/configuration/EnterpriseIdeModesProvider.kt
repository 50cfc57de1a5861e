/*
 * Chooses enterprise IDE modes: the agent build always maps to RdBackend, and otherwise the
 * modifier's concrete type or an internal setting chooses between Local and RdClient.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.settings.SettingsManager

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseIdeModesProvider(
  private val settingsManager: SettingsManager,
) {
  fun currentSetupToIdeMode(enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier): EnterpriseIdeMode {
    return when {
      // The agent check comes first, so it wins even when the modifier is the frontend
      // implementation.
      Build.isAgent() -> EnterpriseIdeMode.RdBackend
      enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier -> EnterpriseIdeMode.RdClient
      else -> EnterpriseIdeMode.Local
    }
  }

  val ideModesToBeQueried: List<EnterpriseIdeMode> get() {
    return when {
      Build.isAgent() -> listOf(EnterpriseIdeMode.RdBackend)
      // The setting is read again on each access of the getter, and when it is enabled Local is
      // listed before RdClient.
      settingsManager.settings.value.internal.enableJbidesRdIntegration ->
        listOf(EnterpriseIdeMode.Local, EnterpriseIdeMode.RdClient)
      else -> listOf(EnterpriseIdeMode.Local)
    }
  }
}
