package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager

/** Adds the HTTP headers the user entered in the network settings. */
class UserProvidedCustomHeaderContributor(private val settingsManager: SettingsManager) : CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.USER_DEFINED

  override fun customHeaders(): Map<String, String> = settingsManager.settings.value.network.customHeaders
}
