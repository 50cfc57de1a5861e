/*
 * Builds the app's main dropdown menu in Compose. MainMenu reads the self-update state and the
 * active account from the callbacks, joins the item lists from several builder functions in a
 * fixed order and hands them to Menu, whose anchor receives a MainMenuMetadata snapshot. The
 * self-update entry turns SelfUpdateViewState into a SelfUpdateMenuState, which then sets its
 * icon, enabled flag, visible label and accessible text. The settings, help, check and update
 * items log a usage counter before they invoke their callback. When an update request reports
 * blockers, a restart dialog appears, and confirming it requests the update again with true.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localActionContext
import com.jetbrains.toolbox.ui.localActionScope
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localWindowId
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.mainmenu.AccountMenuItemFactory
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * Callers may pass their own expanded state to open or close the menu from outside; by default the
 * state is held locally in this composition.
 */
@Composable
fun MainMenu(
    callbacks: MainMenuCallbacks,
    enabled: Boolean = true,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(1.unit),
    anchor: @Composable (MainMenuMetadata) -> Unit
) {
    val selfUpdateViewModel = callbacks.selfUpdateViewModel
    val mainMenuViewModel = callbacks.mainMenuViewModel
    val statisticsManager = callbacks.statisticsManager

    // Collecting the view model's state as Compose state makes every change in update progress
    // recompose the menu, the anchor and the dialog.
    val appUpdates by selfUpdateViewModel.state.collectAsState()
    // Local flag for RestartToUpdateDialog; it is set only by handleUpdateRequest and cleared by
    // the dialog's own buttons.
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }

    // The handler is remembered per view model, so the menu item and the hotkey keep the same
    // lambda across recompositions.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            val result = selfUpdateViewModel.update(false)
            // Only a HasBlockers result shows the dialog; any other result hides it.
            restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }

    // Closing works by writing to the shared expanded state, so a state the caller passed in is
    // closed too.
    val handleCloseMenuRequest = remember(expanded) {
        {
            expanded.value = false
        }
    }

    val activeAccount = callbacks.activeAccount
    val overriddenAuthNotification = callbacks.overriddenAuthNotification
    // True for both authenticating variants, JetBrains and Enterprise; the anchor gets it through
    // MainMenuMetadata.
    val browserLogin = activeAccount is Account.JetBrainsAuthenticating || activeAccount is Account.EnterpriseAuthenticating
    // The order of concatenation is the order on screen; builders with nothing to show return
    // empty lists and add nothing, separators included.
    val menuItems = buildExpiredAuthWarningMenuItems(overriddenAuthNotification) +
            buildAccountMenuItems(activeAccount, callbacks, statisticsManager, handleCloseMenuRequest) +
            buildGeneralMenuItems(mainMenuViewModel, callbacks, statisticsManager) +
            buildSelfUpdateMenuItems(appUpdates, statisticsManager, handleUpdateRequest, callbacks::onOpenWhatsNewInApp) +
            buildWidgetMenuItems()
    Menu(
        menuItems,
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expandedState = expanded,
        anchorIndication = anchorIndication
    ) {
        // isCheckingForUpdate is read while the anchor composes, so the value is current only as
        // of the latest recomposition.
        anchor(MainMenuMetadata(appUpdates, overriddenAuthNotification, browserLogin, callbacks.isCheckingForUpdate()))
    }

    // The dialog shows the counts from the latest collected state, so they follow the state while
    // it stays open.
    if (restartToUpdateDialogVisible) {
        RestartToUpdateDialog(
            activeConnectionsCount = appUpdates.activeConnectionsCount,
            nonIdleToolsCount = appUpdates.nonIdleToolsCount,
            onRestart = remember(selfUpdateViewModel) {
                {
                    restartToUpdateDialogVisible = false
                    // The dialog is hidden first, then update is called with true; this call's
                    // result is not checked, so the dialog does not reopen from here.
                    selfUpdateViewModel.update(true)
                }
            },
            onCancel = remember {
                {
                    restartToUpdateDialogVisible = false
                }
            }
        )
    }

    // The hotkey is registered only while an update is available and none is running, and it uses
    // the same handler as the menu item, so it can also open the restart dialog.
    if (appUpdates.updateAvailable && !appUpdates.updateRunning) {
        HotkeyEffect(updateToolbox, action = handleUpdateRequest)
    }
}

@Composable
private fun buildWidgetMenuItems(): List<MenuItem> {
    val actionContext = localActionContext.current
    val actionScope = localActionScope.current
    val menuItems = actionMenuItems(
        items = listOf(
            ActionItem.Item(UIActions.widgetOpenFullApp),
            ActionItem.Separator,
            ActionItem.Item(UIActions.widgetQuit)
        ),
        context = actionContext,
        actionScope = actionScope
    )
    // The leading separator is added only when the action context yielded items, so an empty
    // result adds no stray separator.
    return if (menuItems.isNotEmpty()) listOf(MenuSeparator()) + menuItems else menuItems
}

@Composable
private fun buildExpiredAuthWarningMenuItems(overriddenAuthNotification: Boolean): List<MenuItem> {
    // A warning row and a separator appear only when the caller reports an overridden auth
    // notification.
    return if (overriddenAuthNotification) {
        val i18n = localI18n.current
        listOf(
            MenuItem(testTag = "OVERRIDDEN_AUTH_NOTIFICATION", text = null, onClick = null, content = {
                SpacedRow(1.unit) {
                    Icon(
                        GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current
                    )
                    Text(
                        text = i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue.")
                    )
                }
            }),
            MenuSeparator()
        )
    } else {
        emptyList()
    }
}

@Composable
private fun buildAccountMenuItems(
    account: Account,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager,
    onCloseMenuRequest: () -> Unit
): List<MenuItem> {
    val i18n = localI18n.current
    val windowId = localWindowId.current.name

    // Anonymous and still-authenticating accounts have nothing to open in settings
    val openAccountInSettings = when (account) {
        is Account.JetBrainsAnonymous, is Account.JetBrainsAuthenticating -> null
        else -> {
            // Keyed on the logger, window and callbacks, so the logged windowId follows the window
            // this menu is composed in.
            val onOpenAccount = remember(statisticsManager, windowId, callbacks) {
                {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS
                        action = FusEnums.MainMenuActions.CLICK
                        generator = FusEnums.UIGenerator.MOUSE
                        this.windowId = windowId
                    }
                    callbacks.onOpenAccount()
                }
            }
            MenuItem(testTag = "ACCOUNT_MENU_ITEM", text = null, onClick = onOpenAccount) { Text(i18n.tr("Account")) }
        }
    }

    // listOfNotNull drops openAccountInSettings when it is null, so anonymous and authenticating
    // accounts get only the factory item and the separator.
    return listOfNotNull(
        AccountMenuItemFactory(account, callbacks, statisticsManager, onCloseMenuRequest),
        MenuSeparator(),
        openAccountInSettings
    )
}

@Composable
private fun buildGeneralMenuItems(
    mainMenuViewModel: MainMenuViewModel,
    callbacks: MainMenuCallbacks,
    statisticsManager: StatisticsManager
): List<MenuItem> {
    val i18n = localI18n.current
    val windowId = localWindowId.current.name
    // The scope is bound to this composition, so a running check launched from it is cancelled if
    // the menu leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Each general item logs one mainMenu counter with its own item enum, a CLICK action and a
    // MOUSE generator, then calls its callback.
    val onSettings = remember(statisticsManager, windowId, callbacks) {
        {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.OPEN_SETTINGS
                action = FusEnums.MainMenuActions.CLICK
                generator = FusEnums.UIGenerator.MOUSE
                this.windowId = windowId
            }
            callbacks.onOpenSettings()
        }
    }

    // The plain text is given as well as the content row, which also shows the navigateToSettings
    // hotkey.
    val settings = MenuItem(
        testTag = "SETTINGS_MENU_ITEM",
        text = i18n.tr("Settings"),
        onClick = onSettings,
        content = {
            MenuItemWithHotkey(
                text = i18n.tr("Settings"),
                actionId = UIActions.navigateToSettings
            )
        }
    )

    val onHelp = remember(statisticsManager, windowId, callbacks) {
        {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.OPEN_HELP_IN_SETTINGS
                action = FusEnums.MainMenuActions.CLICK
                generator = FusEnums.UIGenerator.MOUSE
                this.windowId = windowId
            }
            callbacks.onOpenHelp()
        }
    }

    // Help has no custom content, so only its text is shown, with no hotkey hint.
    val help = MenuItem(
        text = i18n.tr("Help"),
        testTag = "HELP_MENU_ITEM",
        onClick = onHelp
    )

    val onCheck = remember(statisticsManager, coroutineScope, windowId, mainMenuViewModel) {
        {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.CHECK_FOR_UPDATES
                action = FusEnums.MainMenuActions.CLICK
                generator = FusEnums.UIGenerator.MOUSE
                this.windowId = windowId
            }
            // The check runs in a coroutine, so the click handler returns at once instead of
            // waiting for it.
            coroutineScope.launch { checkForUpdatesMenuItem(mainMenuViewModel) }
            // An explicit Unit makes the lambda return Unit rather than the Job from launch.
            Unit
        }
    }

    val check = MenuItem(
        testTag = "CHECK_FOR_UPDATES_MENU_ITEM",
        text = i18n.tr("Check for updates"),
        onClick = onCheck,
        content = {
            MenuItemWithHotkey(
                text = i18n.tr("Check for updates"),
                actionId = UIActions.checkForUpdates
            )
        }
    )

    return listOf(settings, help, check)
}

@Composable
private fun buildSelfUpdateMenuItems(
    selfUpdates: SelfUpdateViewState,
    statisticsManager: StatisticsManager,
    onUpdateRequest: () -> Unit,
    onOpenWhatsNewInApp: () -> Unit
): List<MenuItem> {
    // With no update available, nothing is added, not even the separator.
    return if (selfUpdates.updateAvailable) {
        val i18n = localI18n.current
        val windowId = localWindowId.current.name

        // Download progress is a fraction in 0..1
        val downloadProgressPercents = ((selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0F) * 100).toInt()
        // The menu state is derived again on each recomposition, so label, icon and enabled flag
        // follow the current progress.
        val menuState = selfUpdates.toMenuState(progressInPercents = downloadProgressPercents)
        val menuItem = MenuItem(
            enabled = menuState.enabled,
            onClick = remember(statisticsManager, onUpdateRequest, menuState, windowId) {
                {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = menuState.fusType
                        action = FusEnums.MainMenuActions.CLICK
                        generator = FusEnums.UIGenerator.MOUSE
                        this.windowId = windowId
                    }
                    onUpdateRequest()
                }
            },
            text = accessibleText(menuState, i18n),
            testTag = "UPDATE_MENU_ITEM",
            ) {
            // The icon and the label row are aligned by baseline, so the icon sits on the text
            // line.
            SpacedRow(1.unit) {
                alignedByBaseline {
                    Icon(
                        menuState.iconKey,
                        tint = CrystalPalette.Blues.primaryAccent.current.copy(
                            alpha = LocalContentAlpha.current
                        )
                    )
                }
                // The label carries a help icon that opens SelfUpdateHelpContent with the version
                // change and the what's-new link.
                MenuItemWithHelp(
                    contentDescription = i18n.tr("What's new in this update"),
                    icon = GenericImageKeys.information,
                    modifier = Modifier.alignByBaseline(),
                    helpContent = { SelfUpdateHelpContent(selfUpdates, onOpenWhatsNewInApp) },
                    content = { Text(itemText(menuState, i18n)) }
                )
            }
        }
        // The separator comes before the item, setting it apart from the general items above.
        listOf(MenuSeparator(), menuItem)
    } else {
        emptyList()
    }
}

@Composable
private fun SelfUpdateHelpContent(
    selfUpdates: SelfUpdateViewState,
    onOpenWhatsNewInApp: () -> Unit
) {
    val i18n = localI18n.current
    SpacedColumn(0.5.unit) {
        Text(i18n.tr("Update Toolbox App"))
        AppVersion(selfUpdates, onOpenWhatsNewInApp)
    }
}

@Composable
private fun AppVersion(
    selfUpdates: SelfUpdateViewState,
    onOpenWhatsNewInApp: () -> Unit
) {
    val i18n = localI18n.current
    // EAP builds add an " EAP" suffix to the current build number, for example "1234 EAP".
    val currentVersion = if (Build.isEAP) "${Build.buildNumber.value} EAP" else Build.buildNumber.value
    // The link markup is added only when whatsNew exists, so onOpenWhatsNewInApp can be reached
    // from this text only then.
    val text = if (selfUpdates.whatsNew == null) {
        i18n.tr("{{currentVersion}} → {{newVersion}}", "currentVersion" to currentVersion, "newVersion" to selfUpdates.version)
    } else {
        i18n.tr("{{currentVersion}} → [link]{{newVersion}}[/link]", "currentVersion" to currentVersion, "newVersion" to selfUpdates.version)
    }
    TaggedText(text, onLinkClick = { onOpenWhatsNewInApp.invoke() })
}

/**
 * The branch order decides precedence: a downloaded update shows restart even if updateRunning is
 * set; a running update with a progress flow shows downloading; a running one without it shows
 * Updating; otherwise download is offered.
 */
private fun SelfUpdateViewState.toMenuState(progressInPercents: Int): SelfUpdateMenuState {
    return when {
        updateDownloaded -> SelfUpdateMenuState.RestartToUpdate(version)
        updateRunning && downloadingProgress != null -> SelfUpdateMenuState.DownloadingUpdate(
            version,
            progressInPercents
        )

        updateRunning -> SelfUpdateMenuState.Updating(version)
        else -> SelfUpdateMenuState.DownloadAvailable(version)
    }
}

/**
 * Only RestartToUpdate reads "Install version"; every other state reads "Download version", even
 * while downloading or updating.
 */
private fun accessibleText(state: SelfUpdateMenuState, i18n: I18n): String {
    return if (state is SelfUpdateMenuState.RestartToUpdate) {
        i18n.tr("Install version {{version}}", "version" to accessibleVersion(state.version))
    } else {
        i18n.tr("Download version {{version}}", "version" to accessibleVersion(state.version))
    }
}

/**
 * This visible label differs from the accessible text: the downloading state adds the percentage,
 * for example "(37%)".
 */
private fun itemText(state: SelfUpdateMenuState, i18n: I18n): String {
    return when (state) {
        is SelfUpdateMenuState.RestartToUpdate -> i18n.tr("Restart to complete update")
        is SelfUpdateMenuState.DownloadingUpdate -> i18n.tr(
            "Downloading update… ({{progressInPercents}}%)",
            "progressInPercents" to state.progressInPercents.toString()
        )

        is SelfUpdateMenuState.Updating -> i18n.tr("Updating…")
        is SelfUpdateMenuState.DownloadAvailable -> i18n.tr("Download update")
    }
}
