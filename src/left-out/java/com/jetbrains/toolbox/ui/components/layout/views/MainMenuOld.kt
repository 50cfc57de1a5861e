/*
 * Builds a composable main menu from live state: self-update status, the active accounts, and the
 * enterprise connection and config are collected as Compose state, then turned into one ordered
 * list of menu items separated by separators. Each click handler logs FUS usage events before it
 * acts. Depending on the item, it then navigates, opens a browser URI, starts an update, or hides
 * the window and requests exit. An update request that returns HasBlockers sets a local flag, and
 * that flag shows a restart dialog which can run the update again with restart. MainMenuAnchor
 * derives its badge and tooltip from the same update state plus the refresher's running status.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.mainmenu.defaultBadgeSize
import com.jetbrains.toolbox.ui.components.mainmenu.progressBadgeSize
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

/**
 * Renders MainMenu which allows to perform generic actions from Toolbox menu (like go to settings, check updates, etc)
 *
 * @param selfUpdateViewModel SelfUpdateViewModel that providing info about Toolbox updates
 * @param mainMenuViewModel [MainMenuViewModel] that manages main menu actions
 * @param enabled controls the enabled state of the [Menu]
 * @param anchorIndication indication to be shown when menu anchor is clicked, use null to disable Indication
 * @param anchor allows to customize the anchor UI element for the menu, see [MainMenuAnchor]
 */
@Composable
fun MainMenuOld(
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel,
    enabled: Boolean = true,
    anchorIndication: Indication? = rememberDefaultIndication(1.unit),
    anchor: @Composable (SelfUpdateViewState, Boolean) -> Unit = { _, _ -> MainMenuAnchorIcon() },
) {
    // The same account manager supplies both the jba accounts used for the account item and the
    // enterprise accounts used for the expired-token warning further down.
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba

    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val uriHandler = LocalUriHandler.current
    val window = LocalWindowDescriptor.current
    val i18n = LocalI18n.current
    val lifecycleTracker = LocalLifecycleTracker.current
    val highlightController = LocalHighlightController.current

    // FUS event constants
    val windowId = LocalWindowId.current.name
    // This scope is bound to the composition, so the coroutine that the Check for updates click
    // launches is cancelled if this menu leaves the composition.
    val localScope = rememberCoroutineScope()

    // Self-update state
    val selfUpdates by selfUpdateViewModel.state.collectAsState()

    // Local state for Restart to update dialog
    var restartToUpdateDialogVisible by remember { mutableStateOf(value = false) }

    // Handling Install/Download/Update requests
    val handleUpdateRequest: () -> Unit = remember(selfUpdateViewModel) {
        {
            // The update starts without restart; only a HasBlockers result opens the restart
            // dialog, and any other result sets the flag to false, which also closes a dialog that
            // is already open.
            val updateResult = selfUpdateViewModel.update(alsoRestart = false)
            restartToUpdateDialogVisible = updateResult == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    // The value is read into a plain val instead of a delegated property, so Kotlin can smart-cast
    // activeAccount to non-null in the else branch below.
    val activeAccount: JetBrainsAccount? = jba.activeAccount.collectAsState().value
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val isConnectedToEnterprise by enterpriseConfigManager.isConnected().collectAsState()

    // While connected to enterprise this list stays empty, so neither an account item nor its
    // trailing separator appears.
    val jbAccountMenuItems = buildList {
        if (!isConnectedToEnterprise) {
            // Adding Account information
            if (activeAccount == null) {
                // The anonymous case logs two events, a mainMenu LOG_IN and a jetBrainsAccount
                // LOGIN, then opens the URI returned by initiateLogin in the browser, requests a
                // highlight on the Account field and navigates to settings with isLogin set.
                add(
                    MenuItem(
                        onClick = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                                setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                                setAction(FusEnums.MainMenuActions.LOG_IN)
                                setGenerator(FusEnums.UIGenerator.MOUSE)
                                setWindowId(windowId)
                            }
                            statisticsManager.logger.log(
                                Fus.Counters.UI.jetBrainsAccount,
                                FusEnums.UIAction.LOGIN,
                                FusEnums.UIGenerator.MOUSE,
                                windowId
                            )
                            // Open login url in browser
                            // Redirects it in "Account" setting page
                            uriHandler.openUri(jba.initiateLogin())
                            highlightController.request(FormFields.Account)
                            navigator.navigate(Screen.Settings(isLogin = true))
                        },
                        tooltipAccessibleText = i18n.tr("Log in to Toolbox App using your default browser")
                    ) {
                        // The label text is followed by a quarter-unit gap and a 2-unit
                        // external-link icon, the same layout the FAQ item uses.
                        Row {
                            Text(i18n.tr("Log in"))
                            HSpacer(0.25.unit)
                            Icon(GenericImageKeys.externalLink, modifier = Modifier.size(2.unit))
                        }
                    }
                )
            } else {
                // For a logged-in account, the tooltip and the dropdown row both show fullName,
                // and fall back to the email when fullName is empty.
                add(
                    MenuItem(
                        onClick = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                                setItem(FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS)
                                setAction(FusEnums.MainMenuActions.CLICK)
                                setGenerator(FusEnums.UIGenerator.MOUSE)
                                setWindowId(windowId)
                            }

                            // Forwarding to Account settings or internal account screen
                            val selfSettings = settingsManager.settings.value
                            if (selfSettings.`internal`.enableLicenseUI) {
                                navigator.navigate(Screen.RhizomeBacked("jba-screen"))
                            } else {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                    setAction(FusEnums.UIAction.OPEN)
                                    setGenerator(FusEnums.UIGenerator.MOUSE)
                                }
                                highlightController.request(FormFields.Account)
                                navigator.navigate(
                                    Screen.Settings()
                                )
                            }
                        },
                        tooltipAccessibleText = i18n.tr(
                            "{{fullName}}: you are currently logged in",
                            "fullName" to activeAccount.fullName.ifEmpty { activeAccount.email }
                        ),
                        item = {
                            AccountDropdownItem(account = activeAccount)
                        }
                    )
                )
            }
            // The separator is added only together with an account item, keeping it apart from the
            // update entries.
            add(MenuSeparator())
        }
    }

    // This list is empty when no update is available, so neither the update item nor its separator
    // is shown.
    val selfUpdateMenuItems = buildList {
        if (selfUpdates.updateAvailable) {
            // The visible tooltip shows the raw version, while the accessible text passes the
            // version through accessibleVersion; both say Install once downloaded and Download
            // otherwise.
            val updateMenuItemTooltipText =
                if (selfUpdates.updateDownloaded) i18n.tr("Install version {{version}}", "version" to selfUpdates.version)
                else i18n.tr("Download version {{version}}", "version" to selfUpdates.version)
            val updateMenuItemAccessibleText =
                if (selfUpdates.updateDownloaded) i18n.tr(
                    "Install version {{version}}",
                    "version" to accessibleVersion(selfUpdates.version)
                )
                else i18n.tr(
                    "Download version {{version}}",
                    "version" to accessibleVersion(selfUpdates.version)
                )
            // The label is chosen in priority order: downloaded gives the restart text, running
            // with a progress flow gives a percentage, running without one gives "Updating…", and
            // otherwise the label is "Download update".
            val updateMenuItemText =
                if (selfUpdates.updateDownloaded) i18n.tr("Restart to complete update")
                else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
                    val downloadingProgress = selfUpdates.downloadingProgress
                    // A missing progress value counts as 0. toInt truncates, so 0.423f becomes
                    // 42.3 and then "(42%)", and 0.999f shows 99 rather than 100.
                    val progress = downloadingProgress?.collectAsState()?.value ?: 0.0f
                    val progressInPercents = (progress * 100).toInt()
                    i18n.tr(
                        "Downloading update… ({{progressInPercents}}%)",
                        "progressInPercents" to progressInPercents.toString()
                    )
                } else if (selfUpdates.updateRunning) i18n.tr("Updating…")
                else i18n.tr("Download update")
            // The FUS item type follows the same branches as the label, so the logged item matches
            // what the user saw; downloaded wins even if updateRunning is also true.
            val updateMenuItemType =
                if (selfUpdates.updateDownloaded) FusEnums.MainMenuItems.RESTART_TO_COMPLETE_UPDATE
                else if (selfUpdates.updateRunning)
                    if (selfUpdates.downloadingProgress == null) FusEnums.MainMenuItems.UPDATING
                    else FusEnums.MainMenuItems.DOWNLOADING_UPDATE
                else FusEnums.MainMenuItems.DOWNLOAD_UPDATE

            // The item is disabled while an update runs, so a click cannot start a second request;
            // the hotkey effect at the end uses the same condition.
            add(
                MenuItem(
                    onClick = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                            setItem(updateMenuItemType)
                            setAction(FusEnums.MainMenuActions.CLICK)
                            setGenerator(FusEnums.UIGenerator.MOUSE)
                            setWindowId(windowId)
                        }
                        handleUpdateRequest()
                    },
                    enabled = !selfUpdates.updateRunning,
                    tooltipText = updateMenuItemTooltipText,
                    tooltipAccessibleText = updateMenuItemAccessibleText
                ) {
                    // The test tag lets UI tests find the update row.
                    Row(modifier = Modifier.testTag("updateMenuItem")) {
                        alignedByBaseline {
                            // The icon is restart after a download and download before it, tinted
                            // with the primary accent at the alpha from LocalContentAlpha.
                            Icon(
                                if (selfUpdates.updateDownloaded) GenericImageKeys.restart else GenericImageKeys.download,
                                tint = CrystalPalette.Blues.primaryAccent.current.copy(alpha = LocalContentAlpha.current)
                            )
                        }
                        HSpacer(1.unit)
                        // While running, the label is plain text; otherwise it is shown with the
                        // updateToolbox hotkey hint, matching the hotkey registered below.
                        if (selfUpdates.updateRunning) {
                            Text(updateMenuItemText, modifier = Modifier.alignByBaseline())
                        } else {
                            MenuItemWithHotkey(updateMenuItemText, updateToolbox, modifier = Modifier.alignByBaseline())
                        }
                    }
                }
            )

            add(MenuSeparator())
        }
    }


    // Overriding auth notification
    val accountEnterprise = accountManager.enterprise
    // The enterprise account and config are collected here because both feed the overridden-auth
    // condition.
    val activeEnterpriseAccount by accountEnterprise.activeAccount.collectAsState()
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    // The warning applies when there is no enterprise account or it has expired, and only if the
    // config overrides auth; short-circuit evaluation means the !! runs only when the value is
    // non-null.
    val overriddenAuthNotification = (activeEnterpriseAccount == null || activeEnterpriseAccount!!.expired) &&
            isOverriddenAuth(enterpriseConfig)

    // The warning item is hoverable but has no onClick and a null accessible tooltip; it only
    // displays a yellow warning icon and the message.
    val expiredOverriddenAuthTokenMessage = buildList {
        if (overriddenAuthNotification) {
            add(
                MenuItem(
                    hoverable = true,
                    tooltipAccessibleText = null,
                    dataQa = "mainMenuOverriddenAuthNotification",
                    item = {
                        SpacedRow(1.unit) {
                            Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
                            Text(
                                i18n.tr("The authorization token provided by your company has expired. " +
                                        "Please contact your administrator to resolve the issue.")
                            )
                        }
                    }
                )
            )
            // The separator follows the warning, so it sits apart from the account and update
            // sections.
            add(element = MenuSeparator())
        }
    }

    // All menu items
    val menuItems = buildList {
        // The conditional groups come first in this order: warning, then account, then update, and
        // then the fixed items follow.
        addAll(expiredOverriddenAuthTokenMessage)
        addAll(jbAccountMenuItems)
        addAll(selfUpdateMenuItems)
        // The click logs the event and then launches CheckForUpdatesMenuItem in localScope, so the
        // handler returns without waiting for it.
        add(
            MenuItem(
                onClick = {
                    // Sending check for Updates action
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        setItem(FusEnums.MainMenuItems.CHECK_FOR_UPDATES)
                        setAction(FusEnums.MainMenuActions.CLICK)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    localScope.launch { CheckForUpdatesMenuItem(mainMenuViewModel) }
                },
                tooltipAccessibleText = i18n.tr("Check for updates"),
                item = {
                    MenuItemWithHotkey(i18n.tr("Check for updates"), UIActions.checkForUpdates)
                }
            )
        )
        // Settings logs two events, a mainMenu click and a selfSettings OPEN, before navigating to
        // the default settings screen.
        add(
            MenuItem(
                onClick = {
                    // Sending Open Settings action
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        setItem(FusEnums.MainMenuItems.OPEN_SETTINGS)
                        setAction(FusEnums.MainMenuActions.CLICK)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }

                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        setAction(FusEnums.UIAction.OPEN)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                    }
                    navigator.navigate(
                        Screen.Settings()
                    )
                },
                tooltipAccessibleText = i18n.tr("Settings"),
                item = {
                    MenuItemWithHotkey(i18n.tr("Settings"), UIActions.navigateToSettings)
                }
            )
        )
        // About passes its label through the text parameter instead of an item lambda and opens
        // the settings screen on the About tab.
        add(
            MenuItem(
                text = i18n.tr("About"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        setItem(FusEnums.MainMenuItems.OPEN_ABOUT_IN_SETTINGS)
                        setAction(FusEnums.MainMenuActions.CLICK)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }

                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        setAction(FusEnums.UIAction.OPEN)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                    }
                    navigator.navigate(
                        Screen.Settings(selectedTab = SettingsTabs.About)
                    )
                }
            )
        )
        // FAQ logs the menu click plus a toolOpenWebsite event with link type "documentation",
        // then opens a fixed help URI in the browser.
        add(
            MenuItem(
                onClick = {
                    // Sending FAQ Open fus events:
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        setItem(FusEnums.MainMenuItems.OPEN_FAQ)
                        setAction(FusEnums.MainMenuActions.CLICK)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }

                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                        setAction(FusEnums.UIAction.OPEN)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setTool(WellKnownApplications.toolbox)
                        setLinkType("documentation")
                    }

                    uriHandler.openUri("https://help.example/faq")
                },
                tooltipAccessibleText = i18n.tr("FAQ: open in the browser"),
                item = {
                    Row {
                        Text(i18n.tr("FAQ"))
                        HSpacer(0.25.unit)
                        Icon(GenericImageKeys.externalLink, modifier = Modifier.size(2.unit))
                    }
                }
            )
        )
        // This separator sets Quit apart from the other actions.
        add(MenuSeparator())
        // Quit logs, hides the window, and then asks the lifecycle tracker to exit with a reason
        // string.
        add(
            MenuItem(
                onClick = {
                    // Sending Quit fus events
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        setItem(FusEnums.MainMenuItems.QUIT)
                        setAction(FusEnums.MainMenuActions.CLICK)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setWindowId(windowId)
                    }
                    window.visible = false
                    lifecycleTracker.uiExitRequest("Quit in Main Menu clicked")
                },
                tooltipAccessibleText = i18n.tr("Quit"),
                item = {
                    MenuItemWithHotkey(i18n.tr("Quit"), UIActions.quitApp)
                }
            )
        )
    }

    // The anchor lambda receives the update state and the warning flag, so a custom anchor can
    // badge itself the same way MainMenuAnchor does.
    Menu(
        menuItems,
        enabled = enabled,
        indication = anchorIndication,
        modifier = Modifier.testTag("mainMenuButton"),
    ) {
        anchor(selfUpdates, overriddenAuthNotification)
    }


    // The dialog is composed only while the flag is set, and it receives the connection and
    // busy-tool counts from the update state.
    if (restartToUpdateDialogVisible) {
        // The callback is remembered per view model, so the dialog receives the same lambda across
        // recompositions; it hides the dialog and calls update with true, where the first request
        // passed alsoRestart = false.
        val onUpdate = remember(selfUpdateViewModel) {
            { _: EventGenerator ->
                restartToUpdateDialogVisible = false
                selfUpdateViewModel.update(true)
            }
        }
        // Closing only clears the flag; no update is started.
        val onClose = remember {
            { _: EventGenerator ->
                restartToUpdateDialogVisible = false
            }
        }
        RestartToUpdateDialog(
            activeConnectionsCount = selfUpdates.activeConnectionsCount,
            nonIdleToolsCount = selfUpdates.nonIdleToolsCount,
            onUpdate = onUpdate,
            onClose = onClose
        )
    }
    // Register a hot key for Update
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
        // The hotkey exists only while an update is available and not running, and it runs the
        // same handler as the menu item, so a blocked update opens the dialog here too.
        HotkeyEffect(
            hotkey = updateToolbox,
            layers = emptyArray()
        ) {
            handleUpdateRequest()
        }
    }
}

/**
 * Renders the default icon of the MainMenu anchor.
 */
@Composable
private fun MainMenuAnchorIcon() {
    // The default anchor is the settings image with no badge.
    Icon(GenericImageKeys.settings)
}

/**
 * Renders a default MainMenu anchor element.
 *
 * @param selfUpdates represents the stats about the update process
 * @param icon composable function rendering the anchor icon
 */
@Composable
fun MainMenuAnchor(
    selfUpdates: SelfUpdateViewState,
    applicationsRefresher: ApplicationsRefresher,
    overriddenAuthNotification: Boolean,
    icon: @Composable () -> Unit = { MainMenuAnchorIcon() },
) {
    val i18n = LocalI18n.current
    // The refresher status is mapped to its running flag, and it starts as false until the first
    // value arrives.
    val isCheckingForUpdate by applicationsRefresher.status.map { it.isRunning }.collectAsState(false)

    // The badge priority is warning, then progress, then notification; for example, an
    // overridden-auth warning during a running update still shows Badge.Warning.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        selfUpdates.updateRunning || isCheckingForUpdate -> Badge.Progress
        selfUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }

    // Progress uses its own size, Warning and Notification share the default size, and None gets
    // zero.
    val badgeSize = when (badge) {
        Badge.Progress -> progressBadgeSize
        Badge.Warning,
        Badge.Notification -> defaultBadgeSize

        else -> 0.unit
    }
    // Only the progress badge sits at the bottom end; every other badge sits at the top end.
    val badgePosition = if (badge == Badge.Progress) BadgeAlignment.BottomEnd else BadgeAlignment.TopEnd

    // The tooltip priority differs from the badge: it ignores the auth warning, lists a downloaded
    // update first, and mentions checking for updates only when no update state applies.
    val tooltip = when {
        selfUpdates.updateDownloaded -> i18n.tr("Menu. Update downloaded.")
        selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> {
            val downloadingProgress = selfUpdates.downloadingProgress
            // A missing progress value counts as 0. For example, 0.5f becomes 50f and then
            // "(50%)"; toInt drops any fraction.
            val progress = downloadingProgress?.collectAsState()?.value ?: 0.0f
            val progressInPercents = progress * 100f
            i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toInt().toString())
        }
        selfUpdates.updateRunning -> {
            // Without a progress flow, the anchor says "Downloading update…", while the menu item
            // says "Updating…" in the same state.
            i18n.tr("Downloading update…")
        }
        selfUpdates.updateAvailable -> {
            i18n.tr("Menu. Update is available.")
        }
        isCheckingForUpdate -> i18n.tr("Checking for updates")
        else -> i18n.tr("Menu")
    }

    // The tooltip wraps the whole icon box, so hovering anywhere in the container shows it.
    TooltipArea(
        tooltip = tooltip,
    ) {
        Box(
            Modifier.size(largeIconContainerSize),
            contentAlignment = Alignment.Center
        ) {
            // The badge overlays the icon inside a fixed large-icon container; the test tag lets
            // tests check which badge is shown.
            WithBadge(badge, badgeSize = badgeSize, badgeAlignment = badgePosition, badgeModifier = Modifier.testTag("updateBadge")) {
                icon()
            }
        }
    }
}

/**
 * Renders account name and email that is used in MainMenu dropdown
 *
 * @param account account that is currently selected
 */
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // An empty fullName falls back to the email, so the avatar and the first line are never blank
    // when an email exists.
    val fullName = account.fullName.ifEmpty { email }
    val avatarSize = 4.unit
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(
            name = fullName,
            size = avatarSize,
            subtitle = email,
        )
        HSpacer(1.5.unit)
        // Each text row is half the avatar height: the name is top-aligned and the email
        // bottom-aligned, so the two lines span the avatar, and each is cut to one ellipsized
        // line.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Top
            ) {
                Text(fullName, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Row(
                modifier = Modifier.height(avatarSize / 2),
                verticalAlignment = Alignment.Bottom
            ) {
                SecondaryText(email, style = MaterialTheme.typography.body3, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
