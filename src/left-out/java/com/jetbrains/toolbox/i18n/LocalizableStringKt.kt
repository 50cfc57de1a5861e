@file:JvmName("LocalizableStringKt")

package com.jetbrains.toolbox.i18n

/**
 * Returns a translatable string.
 *
 * @param text The text that needs to be translated.
 */
fun trl(text: String): LocalizableString = LocalizableStringImpl(text)

/**
 * Returns a translatable string with formatted parts.
 *
 * @param text The text that needs to be translated.
 * @param args a varargs of parameter names and replacement values.
 */
fun trl(text: String, vararg args: Pair<String, String>): LocalizableString {
    // The spread operator passes each name-to-value pair on as a separate vararg element, in the
    // caller's order.
    return FormattableLocalizableString(text, *args)
}

/**
 * Returns a non translatable string.
 *
 * @param text The text that does not need to be translated.
 */
fun notr(text: String): LocalizableString = FakeLocalizableString(text)
