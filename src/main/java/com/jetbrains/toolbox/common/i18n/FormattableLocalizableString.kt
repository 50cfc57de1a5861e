/*
 * Holds a message and name-value pairs that localize passes together to I18n.tr.
 */
package com.jetbrains.toolbox.common.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

internal class FormattableLocalizableString(
  private val value: String,
  private vararg val args: Pair<String, String>
) : LocalizableString {

  override fun localize(i18n: I18n): String {
    return i18n.tr(value, *args)
  }

  override fun toString(): String {
    // For example, value "Hi" with ("n", "1") prints FormattableLocalizableString(value=Hi, n=1).
    return "${this::class.simpleName ?: ""}(value=$value${args.joinToString("") { ", ${it.first}=${it.second}" }})"
  }
}
