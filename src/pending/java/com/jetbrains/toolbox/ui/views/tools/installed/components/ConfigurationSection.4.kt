package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
private fun DefaultSettingsLocationRow(
    reasonForNoSharedVmOptions: String?,
    defaultSettingsLocation: String,
    i18n: I18n,
    osIntegration: OSIntegrationManager,
    ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
) {
    // The row is shown only when shared VM options are available; otherwise nothing is rendered
    // here.
    if (reasonForNoSharedVmOptions == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(0.25.unit)) {
            // Both the icon and the path text align by baseline so they sit on one line.
            alignedByBaseline {
                TooltipArea(
                    i18n.tr(
                        "Show in {{fileManager}}",
                        "fileManager" to osIntegration.fileManagerName
                    )
                ) {
                    // The click lambda is remembered per ijSettings and osIntegration, so it is
                    // rebuilt whenever either changes and never opens a stale path.
                    IconButton(
                        icon = GenericImageKeys.Folder,
                        size = 1.75.unit,
                        iconSize = 2.25.unit,
                        contentColor = LocalContentColor.current,
                        onClick = remember(ijSettings, osIntegration) {
                            {
                                // The path opened on click comes from ijSettings, not from the
                                // displayed defaultSettingsLocation text; when it is null the
                                // click does nothing.
                                ijSettings.defaultSettingsLocation?.let {
                                    osIntegration.openPath(it)
                                }
                            }
                        },
                    )
                }
            }

            Text(
                text = defaultSettingsLocation,
                modifier = Modifier.alignByBaseline()
            )
        }
    }
}

@Composable
private fun SharedJvmOptionsLocation(reasonForNoSharedVmOptions: String?, i18n: I18n) {
    // The label is the same either way; the reason appears only as a tooltip.
    if (reasonForNoSharedVmOptions != null) {
        TooltipArea(reasonForNoSharedVmOptions) {
            Text(text = i18n.tr("Shared JVM options file location"))
        }
    } else {
        Text(text = i18n.tr("Shared JVM options file location"))
    }
}

@Composable
private fun RowScope.CustomVmOptionsReason(reasonForNoCustomVmOptions: String?) {
    if (reasonForNoCustomVmOptions != null) {
        Text(text = reasonForNoCustomVmOptions, modifier = Modifier.alignByBaseline())
    }
}

@Composable
private fun PerToolJvmOptionsLocation(i18n: I18n) {
    Text(text = i18n.tr("Per-tool JVM options file location"))
}

private fun InstalledToolMetaViewModel.intelliJSettingsChanged(
    ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
    changedAutoAttachAsDetachedEnabled: Boolean,
) {
    // Only the auto-attach flag changes; the rest of ijSettings is passed on unchanged.
    onIntellijSettingsChanged(
        ijSettings.copy(
            changedAutoAttachAsDetachedEnabled = changedAutoAttachAsDetachedEnabled
        )
    )
}
