/*
 * Builds LocalizableString values that hold untranslated text and defer translation: each builder
 * wraps its text, an optional context, plural data, named arguments or a date in a node object,
 * and localize later turns that node into a String through an I18n. Arguments are name/value
 * pairs, and the nested builders take values that are themselves LocalizableStrings. rawValue
 * reads the source text back without any I18n, and trd formats dates in the locale of an I18n.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.impl.CompositeLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.impl.LocalizableDateString
import com.jetbrains.toolbox.i18n.impl.LocalizableStringNode
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.i18n.impl.PluginLocalizableString
import com.jetbrains.toolbox.i18n.impl.PluralizedLocalizableString
import com.jetbrains.toolbox.i18n.impl.SimpleLocalizableString
import com.jetbrains.toolbox.i18n.impl.VerbatimLocalizableString

import kotlin.DeprecationLevel
import kotlin.Pair

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

fun trl(text: String): LocalizableString {
    return SimpleLocalizableString(text)
}

fun trl(text: String, vararg args: Pair<String, String>): LocalizableString {
    return FormattableLocalizableString(context = null, value = text, args = *args)
}

fun trn(
    text: String,
    plural: String,
    n: Int,
    vararg args: Pair<String, String>
): LocalizableString {
    // The result's rawValue reports only text, never plural, whatever n is.
    return PluralizedLocalizableString(text, plural, n, *args)
}

fun trlc(context: String, text: String, vararg args: Pair<String, String>): LocalizableString {
    return FormattableLocalizableString(context, text, null, *args)
}

fun trld(date: LocalDate): LocalizableString {
    return LocalizableDateString(date)
}

fun trll(text: String, vararg args: Pair<String, LocalizableString>): LocalizableString {
    return FormattableNestedLocalizableString(null, text, *args)
}

fun trllc(
    context: String,
    text: String,
    vararg args: Pair<String, LocalizableString>
): LocalizableString {
    return FormattableNestedLocalizableString(context, text, *args)
}

fun notr(text: String): LocalizableString {
    return VerbatimLocalizableString(text)
}

/**
 * The cast means any LocalizableString that is not a LocalizableStringNode throws
 * ClassCastException here, while rawValue falls back to toString for such values.
 */
fun LocalizableString.localize(i18n: I18n) = (this as LocalizableStringNode).localize(i18n)

/**
 * The JvmName gives this function a JVM name apart from the extension above, whose compiled form
 * would otherwise have the same (LocalizableString, I18n) signature.
 */
@JvmName("localizeString")
fun localize(string: LocalizableString, i18n: I18n): String = string.localize(i18n)

@Deprecated(
    "Concatenation on strings can work incorrectly in different languages. Consider putting the whole string",
    level = DeprecationLevel.WARNING
)
/**
 * Both operands are kept as a composite, and rawValue joins their sources left then right.
 */
operator fun LocalizableString.plus(other: LocalizableString): LocalizableString =
    CompositeLocalizableString(this, other)

fun LocalizableString.rawValue(): String{
    if(this !is LocalizableStringNode){
        return this.toString()
    }
    // Returns stored source text with no translation or argument substitution: a composite of
    // trl("Hello ") and notr("World") gives "Hello World", and a date gives its ISO form such as
    // 2025-01-05.
    return when (this){
        is SimpleLocalizableString -> this.value
        is FormattableLocalizableString -> this.value
        is FormattableNestedLocalizableString -> this.value
        is PluralizedLocalizableString -> this.text
        is CompositeLocalizableString -> left.rawValue() + right.rawValue()
        is VerbatimLocalizableString -> this.value
        is LocalizableUrl -> this.url
        is LocalizableDateString -> this.date.toString()
        is PluginLocalizableString -> this.value
    }
}

/** A date in the medium form of the language, e.g. "Jan 5, 2025". */
fun I18n.trd(date: LocalDate): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(date.toJavaLocalDate())

/**
 * Drops the time of day, so every moment of one date gives the same text as trd on that date.
 */
fun I18n.trd(dateTime: LocalDateTime): String = trd(dateTime.date)
