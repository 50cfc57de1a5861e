@file:JvmName("LocalizableStringKt")

package com.jetbrains.toolbox.common.i18n

fun trl(text: String): LocalizableString = LocalizableStringImpl(text)

fun trl(text: String, vararg args: Pair<String, String>): LocalizableString = FormattableLocalizableString(text, *args)

/**
 * notr text bypasses translation; the trl texts are looked up.
 */
fun notr(text: String): LocalizableString = FakeLocalizableString(text)
