package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.SecondaryText

/**
 * What a remote environment's provider tells about it beyond the standard entries (a connection string, a region,
 * ...): one row per entry, its name and then its value, which can be selected and copied.
 */
@Composable
fun AdditionalEnvironmentInformationSection(information: Map<LocalizableString, String>) {
    val i18n = LocalI18n.current
    Column(Modifier.padding(horizontal = 2.unit, vertical = 1.5.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
        information.forEach { (name, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                SecondaryText(name.localize(i18n) + ":")
                SelectionContainer { Text(value) }
            }
        }
    }
}
