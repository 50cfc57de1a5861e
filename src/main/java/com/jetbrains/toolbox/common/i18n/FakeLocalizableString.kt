/*
 * Wraps a string that localize returns unchanged, ignoring the I18n it is given.
 */
package com.jetbrains.toolbox.common.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

@JvmInline
internal value class FakeLocalizableString(private val value: String) : LocalizableString {

  override fun localize(i18n: I18n): String {
    return value
  }
}
