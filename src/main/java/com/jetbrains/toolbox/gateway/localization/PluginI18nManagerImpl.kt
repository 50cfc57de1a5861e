package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.Locale
import java.util.ResourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * A plugin's translation for the language chosen in the settings, read from the catalogue its jar
 * carries (the resource bundle [CATALOG] of the plugin's class loader); texts it lacks stay in English.
 */
class PluginI18nManagerImpl(
  settingsManager: SettingsManager,
  scope: CoroutineScope,
  private val pluginClassLoader: ClassLoader,
) : I18nManager {
  override val state: StateFlow<I18n> = settingsManager.settings
    .map { it.ui.language }
    .distinctUntilChanged()
    .map { load(it.locale) }
    .stateIn(scope, SharingStarted.Eagerly, load(settingsManager.settings.value.ui.language.locale))

  private fun load(locale: Locale): I18n {
    val bundle = try {
      ResourceBundle.getBundle(CATALOG, locale, pluginClassLoader, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT))
    } catch (e: Throwable) {
      if (e is VirtualMachineError) throw e
      null
    }
    return I18n(locale, bundle)
  }

  companion object {
    const val CATALOG = "localization.messages"
  }
}
