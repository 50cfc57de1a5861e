package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

/**
 * The Settings tab of an installed tool: where it is installed, whether and to which quality it updates, and its
 * configuration (name, memory, JVM options, directories, shell script, reset).
 */
@Composable
fun InstalledToolSettings(settings: InstalledToolSettingsViewState, model: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    Column {
        InstallLocationField(settings.installLocation)
        // An organisation may lock the choice: it then shows, disabled.
        BooleanPreference(
            value = settings.updateMode.value,
            enabled = !settings.updateMode.isLocked,
            onChange = model::onInstallUpdatesAutomatically,
            label = { Text(i18n.tr("Install updates automatically"), it) },
        )
        settings.availableUpdateOptionValues.firstOrNull { it.order == settings.selectedUpdateOption }?.let { selected ->
            ToolQualitySetting(settings.availableUpdateOptionValues, selected) { model.onSelectedUpdateToOption(it.order) }
        }
        ConfigurationSection(settings.configurationSection, model)
    }
}
