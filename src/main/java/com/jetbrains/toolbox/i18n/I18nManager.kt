package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

/** The translation for the language chosen in the settings; changes when the user picks another language. */
interface I18nManager {
    val state: StateFlow<I18n>
}
