/*
 * Gives Compose its text-menu labels. Each read translates through the current I18n value, so a
 * change of language shows up on the next read.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.PlatformLocalization
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

class PlatformLocalizationImpl(
    private val i18n: StateFlow<I18n>
) : PlatformLocalization {
    override val copy: String
        get() = i18n.value.tr("Copy")
    override val cut: String
        get() = i18n.value.tr("Cut")
    override val paste: String
        get() = i18n.value.tr("Paste")
    override val selectAll: String
        get() = i18n.value.tr("Select All")
}
