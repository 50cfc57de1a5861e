/*
 * Holds a single message that localize translates through I18n.tr without arguments.
 */
package com.jetbrains.toolbox.common.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

@JvmInline
internal value class LocalizableStringImpl(private val value: String) : LocalizableString {

  override fun localize(
    i18n: I18n
  ): String {
    return i18n.tr(value)
  }
}
