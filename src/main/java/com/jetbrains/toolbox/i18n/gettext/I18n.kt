package com.jetbrains.toolbox.i18n.gettext

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * Gettext-style translation for one locale. [catalog] is a message catalogue in the msgfmt Java form (keys are the
 * English texts, "context\u0004text" with a context; a plural entry holds one string per plural form); without an
 * entry the English text is used.
 *
 * Texts name their arguments as "{{name}}" and take them as `name to value` pairs; other arguments fill MessageFormat
 * positions such as "{0,number,integer}".
 */
open class I18n(open val locale: Locale, internal open val catalog: ResourceBundle? = null) {

    fun tr(text: String, vararg args: Any?): String = format(lookup(text) ?: text, args)

    fun trc(context: String, text: String, vararg args: Any?): String = format(lookup(context + CONTEXT_GLUE + text) ?: text, args)

    fun trn(text: String, plural: String, n: Number, vararg args: Any?): String = format(plural(text, text, plural, n), args)

    fun trnc(context: String, text: String, plural: String, n: Number, vararg args: Any?): String =
        format(plural(context + CONTEXT_GLUE + text, text, plural, n), args)

    fun gettext(text: String): String = tr(text)

    /** Marks [text] for the catalogue without translating it; it is translated later by its value. */
    fun marktr(text: String): String = text

    fun pgettext(context: String, text: String): String = trc(context, text)

    /** A catalogue entry looked up by key; the key itself when the catalogue has none. */
    fun getString(key: String): String = lookup(key) ?: key

    private fun lookup(key: String): String? = when (val value = entry(key)) {
        is String -> value.ifEmpty { null }
        is Array<*> -> value.firstOrNull() as? String
        else -> null
    }

    private fun plural(key: String, singular: String, plural: String, n: Number): String {
        val forms = entry(key) as? Array<*>
        return (forms?.getOrNull(pluralIndex(n.toLong())) as? String)?.ifEmpty { null }
            ?: if (n.toLong() == 1L) singular else plural
    }

    private fun entry(key: String): Any? = catalog?.let { runCatching { it.getObject(key) }.getOrNull() }

    /** The plural form a language uses for [n]: one form in East Asian languages, three in Russian, else two. */
    private fun pluralIndex(n: Long): Int = when (locale.language) {
        "ja", "ko", "zh" -> 0
        "ru" -> when {
            n % 10 == 1L && n % 100 != 11L -> 0
            n % 10 in 2..4 && (n % 100 < 10 || n % 100 >= 20) -> 1
            else -> 2
        }
        "fr", "pt" -> if (n > 1) 1 else 0
        else -> if (n == 1L) 0 else 1
    }

    private fun format(text: String, args: Array<out Any?>): String {
        var result = text
        val positional = ArrayList<Any?>()
        for (arg in args) {
            if (arg is Pair<*, *>) result = result.replace("{{${arg.first}}}", arg.second.toString())
            else positional += arg
        }
        if (positional.isNotEmpty() && result.contains("{0")) result = MessageFormat(result, locale).format(positional.toTypedArray())
        return result
    }

    override fun toString(): String = "I18n($locale)"

    companion object {
        private const val CONTEXT_GLUE = "\u0004"
    }
}

/** [I18n.trn] in the argument order some screens call it. */
fun trn(i18n: I18n, text: String, plural: String, n: Number, vararg args: Any?): String = i18n.trn(text, plural, n, *args)
