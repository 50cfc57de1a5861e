package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.EnvironmentPageTab
import com.jetbrains.toolbox.api.remoteDev.EnvironmentSettingsSection

/** Which tabs and settings sections an environment's page shows; null shows all. */
data class ViewContentConfig(
  val pageTabs: Set<EnvironmentPageTab>?,
  val availableSettingsSections: Set<EnvironmentSettingsSection>?,
)
