/*
 * Renders a collapsible Plugins settings section whose body holds a plugin auto-update toggle,
 * shown only when the state supplies one. PluginsSection gives the translated title and accessible
 * label, and PluginsContent builds the toggle from the state and sends changes to the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun PluginsSection(state: SettingsViewState.Plugins, model: SettingsViewModel.Plugins) {
    val i18n = localI18n.current
    CollapsibleSection(
        titleContent = { Text(i18n.tr("Plugins")) },
        accessibleContent = i18n.tr("Plugins settings"),
        content = { PluginsContent(state, model) },
    )
}

@Composable
fun PluginsContent(state: SettingsViewState.Plugins, model: SettingsViewModel.Plugins) {
    val i18n = localI18n.current
    // With no autoUpdater in the state, the section body renders nothing.
    state.autoUpdater?.let {
        // A locked value shows the toggle disabled, with a lock icon that offers context help;
        // remembering the callback per model keeps the same reference across recompositions.
        BooleanPreference(
            value = it.value,
            enabled = !it.isLocked,
            onChange = remember(model) { model::onAutoUpdaterChange },
            label = { labelModifier ->
                val lockIcon = if (it.isLocked) ContextHelpIcon(GenericImageKeys.lock, i18n.tr("More on the restricted status")) {} else null
                TextWithContextHelp(i18n.tr("Plugin auto-update"), lockIconDescription = lockIcon?.text, modifier = labelModifier, lockContent = lockIcon?.onContextHelp)
            },
        )
    }
}
