package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

/**
 * A string used to display content to the end user that should be translated to the user's locale.
 *
 * @see notr
 * @see trl
 *
 * Do not implement this interface directly.
 */
sealed interface LocalizableString {

    /**
     * Localizes this string according to the user locale.
     */
    fun localize(i18n: I18n): String
}
