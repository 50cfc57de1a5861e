package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

val DefaultBadgeSize = 0.75.getUnit()
val ProgressBadgeSize = 1.getUnit()

@Composable
private fun buildSelfUpdateMenuItems(selfUpdates: SelfUpdateViewState, onUpdateRequest: () -> Unit): List<MenuItem> {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // With no update available the result is empty, so neither the separator nor the update item
    // is shown.
    if (!selfUpdates.updateAvailable) return emptyList()

    // The tooltip shows the raw version, while the accessible text below passes it through
    // accessibleVersion; both say Install once the update is downloaded and Download before that.
    val updateMenuItemTooltipText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to selfUpdates.version)
    } else {
        i18n.tr("Download version {{version}}", "version" to selfUpdates.version)
    }

    val updateMenuItemAccessibleText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Install version {{version}}", "version" to accessibleVersion(selfUpdates.version))
    } else {
        i18n.tr("Download version {{version}}", "version" to accessibleVersion(selfUpdates.version))
    }

    // Branch order matters: a downloaded update wins over a running one, and the percentage text
    // is used only while running with a progress state.
    val updateMenuItemText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Restart to complete update")
    } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
        // Progress is a fraction scaled to whole percent and truncated, so 0.427 shows as 42; a
        // missing value shows 0.
        val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
        val progressInPercents = (progress * 100).toInt()
        i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
    } else if (selfUpdates.updateRunning) {
        i18n.tr("Updating…")
    } else {
        i18n.tr("Download an update")
    }

    // The reported item type follows the same branches as the label text, so statistics match what
    // the user saw.
    val updateMenuItemType = if (selfUpdates.updateDownloaded) {
        FusEnums.MainMenuItems.RESTART_TO_COMPLETE_UPDATE
    } else if (selfUpdates.updateRunning) {
        if (selfUpdates.downloadingProgress == null) FusEnums.MainMenuItems.UPDATING else FusEnums.MainMenuItems.DOWNLOADING_UPDATE
    } else {
        FusEnums.MainMenuItems.DOWNLOAD_UPDATE
    }

    // The item is disabled while an update is running, so a second request cannot start
    // mid-update.
    val updateMenuItem = MenuItem(
        enabled = !selfUpdates.updateRunning,
        clickAction = remember(statisticsManager, updateMenuItemType, onUpdateRequest) {
            {
                // Reports which update menu item was chosen before triggering the update
                statisticsManager.mainMenuItemClicked(updateMenuItemType)
                onUpdateRequest()
            }
        },
        tooltip = updateMenuItemTooltipText,
        accessibleText = updateMenuItemAccessibleText,
        testTag = "UPDATE_MENU_ITEM",
        trailingContent = {
            BasicText(updateMenuItemText)
            if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
                // The progress ring is checked first, so the exclamation badge appears only when
                // downloaded and not still running with progress.
                val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
                CircularProgress(progress, ProgressBadgeSize)
            } else if (selfUpdates.updateDownloaded) {
                Badge(Icons.Notification.Exclamation, DefaultBadgeSize)
            }
        }
    )

    // The separator comes first so the update item sits apart from the entries before it.
    return listOf(MenuSeparator(), updateMenuItem)
}

private fun mainMenuAppUpdatesState(appUpdates: State<SelfUpdateViewState>) = appUpdates.value

private fun mainMenuRestartDialogVisible(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setVisible(value: Boolean) {
    this.value = value
}

private fun openMainMenuUrl(uriHandler: UriHandler, url: String) {
    uriHandler.openUri(url)
}

private fun onMainMenuRestartConfirmed(
    selfUpdateViewModel: SelfUpdateViewModel,
    restartToUpdateDialogVisible: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    // The dialog is hidden before the update starts.
    restartToUpdateDialogVisible.setVisible(false)
    selfUpdateViewModel.update(true)
}

private fun onMainMenuRestartDismissed(
    restartToUpdateDialogVisible: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    restartToUpdateDialogVisible.setVisible(false)
}

@Composable
private fun mainMenuContent(
    overriddenAuthNotification: Boolean,
    browserLogin: Boolean,
    anchor: @Composable (MainMenuMetadata) -> Unit,
    appUpdates: State<SelfUpdateViewState>
) {
    val menuMetadata = MainMenuMetadata(
        appUpdates = mainMenuAppUpdatesState(appUpdates),
        overriddenAuthNotification = overriddenAuthNotification,
        browserLogin = browserLogin
    )
    anchor(menuMetadata)
}

@Composable
private fun anchorIconContent(icon: @Composable () -> Unit) {
    icon()
}

@Composable
private fun tooltipContent(content: @Composable () -> Unit) {
    content()
}

@Composable
private fun ColumnScope.accountLayoutContent(
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit
) {
    profileName()
    // Only the description takes the secondary text colour; the profile name keeps the surrounding
    // colour.
    WithContentColor(contentColor = CrystalPalette.General.secondaryText) {
        description()
    }
}
