package com.jetbrains.toolbox.api.localization

/** Makes a plugin's user-facing texts, translated from the plugin's own catalogue when shown. */
interface LocalizableStringFactory {
    /** A text to translate, with `{{name}}` placeholders filled from [args]. */
    fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString

    /** A text shown as it is, untranslated. */
    fun pnotr(text: String): LocalizableString
}
