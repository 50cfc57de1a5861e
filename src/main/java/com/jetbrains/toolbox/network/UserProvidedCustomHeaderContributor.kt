package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager

/** Adds the HTTP header the user entered in the advanced settings (its name and value), when a name is set. */
class UserProvidedCustomHeaderContributor(private val settingsManager: SettingsManager) : CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.USER_DEFINED

  override fun customHeaders(): Map<String, String> =
    settingsManager.settings.value.advanced.let { if (it.apiKeyHeader.isBlank()) emptyMap() else mapOf(it.apiKeyHeader to it.apiKeyHeaderValue) }
}
