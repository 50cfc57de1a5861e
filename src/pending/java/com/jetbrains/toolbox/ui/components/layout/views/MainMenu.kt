package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.activeAccount
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.hotkeys.HotkeyEffect

private val ProfileImageSize = 4.unit

private val DefaultBadgeSize = 0.75.unit

private val ProgressBadgeSize = 1.unit

/**
 * Pass your own expanded state to open or close the menu from outside.
 */
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel, enabled: Boolean = true, expanded: MutableState<Boolean> = remember { mutableStateOf(false) }, anchor: @Composable MainMenuMetadata.() -> Unit = { MainMenuAnchorIcon() }) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val appUpdates = selfUpdateViewModel.state.collectAsState()
    val restartToUpdateDialogVisible = remember { mutableStateOf(false) }
    // Keyed on the view model so the same lambda is reused across recompositions and swapped only
    // when the view model changes.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            val result = selfUpdateViewModel.update(false)
            // A non-forced update opens the restart dialog only on HasBlockers; every other result
            // also hides a dialog that is already open.
            restartToUpdateDialogVisible.value = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    val onOpenUrlRequest = remember(uriHandler) {
        { url: String -> uriHandler.openUri(url) }
    }
    // Keyed on expanded so that a caller-supplied state holder gets a lambda that closes that
    // holder, not a stale one.
    val onCloseMenuRequest = remember(expanded) {
        { expanded.value = false }
    }
    val activeAccount = accountManager.activeAccount
    val overriddenAuthNotification = activeAccount is Account.ExpiredEnterprise
    val browserLogin = activeAccount is Account.JetBrainsAuthenticating || activeAccount is Account.EnterpriseAuthenticating
    // Menu order is account items, then general items, then self-update items.
    val items = buildAccountMenuItems(activeAccount, onOpenUrlRequest, onCloseMenuRequest) +
        buildGeneralMenuItems(mainMenuViewModel) +
        buildSelfUpdateMenuItems(appUpdates.value, handleUpdateRequest)
    
    Menu(
        menuItems = items,
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expanded = expanded,
        anchor = {
            anchor(MainMenuMetadata(overriddenAuthNotification, browserLogin, appUpdates.value))
        },
    )

    if (restartToUpdateDialogVisible.value) {
        val activeConnectionsCount = appUpdates.value.activeConnectionsCount
        val nonIdleToolsCount = appUpdates.value.nonIdleToolsCount
        RestartToUpdateDialog(
            activeConnectionsCount = activeConnectionsCount,
            nonIdleToolsCount = nonIdleToolsCount,
            onRestartRequest = remember(selfUpdateViewModel) {
                {
                    // Forced update. Scheduled and HasBlockers keep the dialog open, while
                    // NothingToUpdate and UpdateAlreadyInProgress close it, since there is nothing
                    // left to confirm.
                    when (selfUpdateViewModel.update(true)) {
                        SelfUpdateViewModel.UpdateResult.Scheduled -> Unit
                        SelfUpdateViewModel.UpdateResult.HasBlockers -> Unit
                        SelfUpdateViewModel.UpdateResult.NothingToUpdate -> restartToUpdateDialogVisible.value = false
                        SelfUpdateViewModel.UpdateResult.UpdateAlreadyInProgress -> restartToUpdateDialogVisible.value = false
                    }
                }
            },
            onDismissRequest = remember {
                {
                    restartToUpdateDialogVisible.value = false
                }
            }
        )
    }
    
    // The update hotkey is registered only while an update is available and none is running, so it
    // cannot start a second update.
    if (appUpdates.value.updateAvailable && !appUpdates.value.updateRunning) {
        HotkeyEffect(updateToolbox, handleUpdateRequest)
    }
}

@Composable
private fun MainMenuAnchorIcon() {
    Icon(GenericImageKeys.settings)
}
