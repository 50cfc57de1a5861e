package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale
import java.util.ResourceBundle

/**
 * Makes [I18n] instances from the program's message catalogues (com.jetbrains.toolbox.i18n.Messages_<locale>).
 */
object Gettext {
    private const val CATALOG = "com.jetbrains.toolbox.i18n.Messages"

    /** The untranslated English texts. */
    val fallback: I18n = I18n(Locale.ENGLISH)

    /**
     * The translation for [locale], or [fallback] when no catalogue loads for it (a catalogue that fails while it
     * loads counts as none).
     */
    fun load(locale: Locale): I18n {
        val bundle = try {
            ResourceBundle.getBundle(CATALOG, locale, Gettext::class.java.classLoader, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS))
        } catch (e: Throwable) {
            if (e is VirtualMachineError) throw e
            null
        }
        return if (bundle == null) fallback else I18n(locale, bundle)
    }
}
