/*
 * Text resolved against an I18n when it is used: trl gives translated strings, optionally with
 * name-value arguments, while notr gives one returned as is.
 */
package com.jetbrains.toolbox.common.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

sealed interface LocalizableString {
  fun localize(i18n: I18n): String
}

fun trl(text: String): LocalizableString = LocalizableStringImpl(text)

fun trl(text: String, vararg args: Pair<String, String>): LocalizableString = FormattableLocalizableString(text, *args)

fun notr(text: String): LocalizableString = FakeLocalizableString(text)
