package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr

/** A plugin's text: translated from the plugin's own catalogue, whatever the program's translation is. */
data class PluginLocalizableString(
  private val pluginI18n: I18nManager,
  val value: String,
  val args: List<Pair<String, String>>,
) : LocalizableStringNode {
  override fun localize(i18n: I18n): String = pluginI18n.state.value.tr(value, *args.toTypedArray())
  override fun toString(): String = value
}

/** Makes the texts of one plugin, translated by [pluginI18n]. */
class LocalizableStringFactoryImpl(private val pluginI18n: I18nManager) : LocalizableStringFactory {
  override fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString =
    PluginLocalizableString(pluginI18n, text, args.toList())

  override fun pnotr(text: String): LocalizableString = notr(text)
}
