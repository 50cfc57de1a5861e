/*
 * Each node keeps its English text and arguments, and becomes a shown string only when localize is
 * given an I18n. The same node can therefore be shown in whatever language is passed at that
 * moment. toString gives the untranslated form, and nested or composite nodes localize their parts
 * with the same I18n.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trd
import kotlinx.datetime.LocalDate

/** The program's kinds of [LocalizableString]; each knows how it is translated. */
sealed interface LocalizableStringNode : LocalizableString {
    fun localize(i18n: I18n): String
}

data class SimpleLocalizableString(val value: String) : LocalizableStringNode {
    override fun localize(i18n: I18n): String = i18n.tr(value)
    override fun toString(): String = value
}

/** [value] with "{{name}}" arguments, translated in [context] when one is given; [comment] is a note for translators. */
data class FormattableLocalizableString(
    val context: String?,
    val value: String,
    val comment: String?,
    val args: List<Pair<String, String>>,
) : LocalizableStringNode {
    constructor(context: String?, value: String, comment: String? = null, vararg args: Pair<String, String>) :
        this(context, value, comment, args.toList())

    /**
     * With a context, the lookup key is the context, a separator and then the text, so one English
     * text can have several translations. The Pair args fill the "{{name}}" slots.
     */
    override fun localize(i18n: I18n): String =
        if (context != null) i18n.trc(context, value, *args.toTypedArray()) else i18n.tr(value, *args.toTypedArray())

    override fun toString(): String = value
}

/** Like [FormattableLocalizableString], with arguments that are translated themselves first. */
data class FormattableNestedLocalizableString(
    val context: String?,
    val value: String,
    val args: List<Pair<String, LocalizableString>>,
) : LocalizableStringNode {
    constructor(context: String?, value: String, vararg args: Pair<String, LocalizableString>) : this(context, value, args.toList())

    override fun localize(i18n: I18n): String {
        // The arguments are translated with the same i18n before they are substituted, so a nested
        // argument appears in the outer text's language.
        val localized = args.map { (name, arg) -> name to arg.localize(i18n) }.toTypedArray()
        return if (context != null) i18n.trc(context, value, *localized) else i18n.tr(value, *localized)
    }

    override fun toString(): String = value
}

data class PluralizedLocalizableString(
    val text: String,
    val plural: String,
    val n: Int,
    val args: List<Pair<String, String>>,
) : LocalizableStringNode {
    constructor(text: String, plural: String, n: Int, vararg args: Pair<String, String>) : this(text, plural, n, args.toList())

    /**
     * n picks the plural form from the catalogue. With no entry, n == 1 gives text and any other n
     * gives plural.
     */
    override fun localize(i18n: I18n): String = i18n.trn(text, plural, n, *args.toTypedArray())
    /**
     * This follows the same fallback rule as I18n, so n = 0 gives plural.
     */
    override fun toString(): String = if (n == 1) text else plural
}

data class CompositeLocalizableString(val left: LocalizableString, val right: LocalizableString) : LocalizableStringNode {
    /**
     * Each side is localized on its own and then joined, so the two parts are separate catalogue
     * entries.
     */
    override fun localize(i18n: I18n): String = left.localize(i18n) + right.localize(i18n)
    override fun toString(): String = "$left$right"
}

/** Text that is shown as it is, never translated. */
data class VerbatimLocalizableString(val value: String) : LocalizableStringNode {
    override fun localize(i18n: I18n): String = value
    override fun toString(): String = value
}

/** A link shown to the user; the same address serves every language. */
data class LocalizableUrl(val url: String) : LocalizableStringNode {
    override fun localize(i18n: I18n): String = url
    override fun toString(): String = url

    companion object {
        fun of(url: String): LocalizableUrl = LocalizableUrl(url)
    }
}

data class LocalizableDateString(val date: LocalDate) : LocalizableStringNode {
    /**
     * The date is formatted through trd with the given i18n; toString gives its ISO form.
     */
    override fun localize(i18n: I18n): String = i18n.trd(date)
    override fun toString(): String = date.toString()
}
