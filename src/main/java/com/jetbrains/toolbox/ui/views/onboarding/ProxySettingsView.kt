/*
 * Renders an onboarding wizard step where the user edits proxy settings before connecting to the
 * IDE services. The body shows a translated prompt above the shared ProxySettings editor, which
 * works on the transactional proxy view model. The footer's Connect button calls save and Cancel
 * calls reset, and both then call onBack with a mouse source.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun ViewScope.ProxySettingsView(proxySettingsViewModel: SettingsViewModel.Proxy.Transactional, onBack: (FusEnums.UIGenerator) -> Unit) {
    section.wizard(
        footer = {
            val onSave = remember(proxySettingsViewModel, onBack) {
                {
                    // Saving comes before onBack so the edited settings are committed before the
                    // step is left.
                    proxySettingsViewModel.save()
                    onBack(FusEnums.UIGenerator.MOUSE)
                }
            }

            val onReset = remember(proxySettingsViewModel, onBack) {
                {
                    // Cancel discards the edits with reset but leaves the step the same way as
                    // Connect.
                    proxySettingsViewModel.reset()
                    onBack(FusEnums.UIGenerator.MOUSE)
                }
            }

            ProxySettingsFooter(onSave, onReset)
        },
    ) {
        SpacedColumn(
            spacing = JoinEnterpriseScreenSectionGap,
            modifier = Modifier.fillMaxSize(),
        ) {
            val i18n = localI18n.current
            Text(
                text = i18n.tr("Please specify the proxy settings to connect to {{ideServicesName}}", "ideServicesName" to "JetBrains IDE Services")
            )

            // This is the same proxy editor used by the settings views, given empty padding here.
            ProxySettings(
                proxySettingsViewModel,
                PaddingValues(),
                false
            )
        }
    }
}

@Composable
private fun ProxySettingsFooter(onConnect: () -> Unit, onCancel: () -> Unit) {
    SpacedRow(spacing = getUnit(2.5)) {
        val i18n = localI18n.current
        Button(onConnect, primary = true) {
            Text(i18n.tr("Connect"))
        }
        Button(onCancel) {
            Text(i18n.tr("Cancel"))
        }
    }
}
