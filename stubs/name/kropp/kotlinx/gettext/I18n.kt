// Stand-in for the gettext library the program translates with, written from the program's calls.
// Lookups go to a gettext-compiled ResourceBundle when one is given; the untranslated text comes back
// when no catalogue applies or it has no entry. "{{name}}" placeholders take named arguments;
// "{0}"-style ones (java.text.MessageFormat) take positional ones.
package name.kropp.kotlinx.gettext

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

class I18n(private val bundle: ResourceBundle? = null, val locale: Locale = bundle?.locale ?: Locale.ENGLISH) {

  fun tr(text: String): String = lookup(text) ?: text

  fun tr(text: String, vararg args: Pair<String, String>): String = substitute(tr(text), args)

  /** Translates [text] as meant in [context]. */
  fun trc(context: String, text: String): String = lookup("$context\u0004$text") ?: text

  fun trc(context: String, text: String, vararg args: Pair<String, String>): String = substitute(trc(context, text), args)

  fun gettext(text: String): String = tr(text)

  fun pgettext(context: String, text: String): String = trc(context, text)

  /** [text] for one, [plural] for other counts (or the catalogue's form for [n]). */
  fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
    substitute(plural(text, plural, n.toLong()), args)

  internal fun plural(text: String, plural: String, n: Long): String {
    val forms = lookupAny(text) as? Array<*>
    val index = pluralIndex(n)
    return forms?.getOrNull(index) as? String ?: if (n == 1L) text else plural
  }

  private fun pluralIndex(n: Long): Int {
    val bundle = bundle ?: return if (n == 1L) 0 else 1
    // gettext-compiled catalogues carry their language's plural rule as a static pluralEval(long)
    return try {
      (bundle.javaClass.getMethod("pluralEval", Long::class.javaPrimitiveType).invoke(null, n) as Long).toInt()
    } catch (e: ReflectiveOperationException) {
      if (n == 1L) 0 else 1
    }
  }

  private fun lookup(key: String): String? = lookupAny(key) as? String

  private fun lookupAny(key: String): Any? {
    val bundle = bundle ?: return null
    return try {
      bundle.getObject(key)
    } catch (e: MissingResourceException) {
      null
    }
  }

  private fun substitute(text: String, args: Array<out Pair<String, String>>): String =
    args.fold(text) { result, (name, value) -> result.replace("{{$name}}", value) }

  internal fun format(text: String, args: Array<out Any?>): String =
    if (args.isEmpty()) text else MessageFormat(text, locale).format(args)
}

/** Plural with positional "{0}" arguments. */
fun I18n.trn(text: String, plural: String, n: Long, vararg args: Any?): String = format(plural(text, plural, n), args)
