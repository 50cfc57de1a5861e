package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.Locale
import java.util.ResourceBundle

/**
 * Loads the catalogue of the language in `ui.language` and reloads it when that setting changes. As an [I18n] it
 * translates with the catalogue loaded last.
 */
class I18nManagerImpl(settingsManager: SettingsManager, scope: CoroutineScope) : I18n(Locale.ENGLISH), I18nManager {
    override val state: StateFlow<I18n> = settingsManager.settings
        .map { it.ui.language }
        .distinctUntilChanged()
        .map { Gettext.load(it.locale) }
        .stateIn(scope, SharingStarted.Eagerly, Gettext.load(settingsManager.settings.value.ui.language.locale))

    override val locale: Locale get() = state.value.locale
    override val catalog: ResourceBundle? get() = state.value.catalog
}
