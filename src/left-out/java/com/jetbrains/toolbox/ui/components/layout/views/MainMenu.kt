/*
 * Builds the main menu: an anchor icon with a status badge and tooltip, and a drop-down list put
 * together from account, general and self-update item builders. MainMenu collects the self-update
 * state, derives two flags from the active account, and joins three lists in a fixed order:
 * account items, then general items, then self-update items. Update requests go through one
 * remembered handler; when it reports HasBlockers, a restart dialog opens, and confirming it calls
 * update(true). The anchor receives a MainMenuMetadata built from the same state, which
 * MainMenuAnchor and withMainMenuAnchorTooltip turn into a badge and a tooltip text. The
 * per-variant account composables render each Account kind, and the click handlers log statistics
 * before they navigate or open a URL.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge
import androidx.compose.ui.text.style.TextOverflow.Companion.Ellipsis
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localSettingsManager
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.LocalHighlightController
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import com.jetbrains.toolbox.ex.compose.localWindowDescriptor
import com.jetbrains.toolbox.ui.localLifecycleTracker
import com.jetbrains.toolbox.ui.localTrayIconManager
import com.jetbrains.toolbox.ui.localWideMode
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.views.settings.components.AccountAvatar
import com.jetbrains.toolbox.ui.components.MainMenuMetadata

/**
 * Size passed to the profile image in RowScope.accountLayoutContent; AccountLayout uses its own
 * 5-unit size instead.
 */
private val ProfileImageSize = 4.unit

/**
 * Callers may pass their own expanded state to open or close the menu from outside; by default it
 * is remembered here and starts closed. The anchor lambda runs with a MainMenuMetadata receiver,
 * so custom anchors see the same update and login flags as the default badge logic.
 */
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel, enabled: Boolean = true, expanded: MutableState<Boolean> = remember { mutableStateOf(false) }, anchor: @Composable MainMenuMetadata.() -> Unit = { MainMenuAnchorIcon() }) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    // collectAsState makes every new self-update state recompose this function, so
    // appUpdates.value is read fresh for the items, the anchor metadata, the dialog and the hotkey
    // condition.
    val appUpdates = selfUpdateViewModel.state.collectAsState()
    // The visibility of the restart dialog lives only in this composition; it is set by the update
    // handler and cleared by the dialog callbacks.
    val restartToUpdateDialogVisible = remember { mutableStateOf(false) }
    // Keyed on the view model so the lambda keeps its identity across recompositions;
    // buildSelfUpdateMenuItems uses it as a remember key and HotkeyEffect receives it, so a new
    // lambda on each pass would rebuild that click action.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            // The first attempt passes false; the dialog opens only for HasBlockers, and any other
            // result writes false, which also closes a dialog that is already open.
            val result = selfUpdateViewModel.update(false)
            restartToUpdateDialogVisible.value = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    val onOpenUrlRequest = remember(uriHandler) {
        { url: String -> uriHandler.openUri(url) }
    }
    // Keyed on the state object, so a caller that supplies a different MutableState gets a closure
    // that writes to the new one.
    val onCloseMenuRequest = remember(expanded) {
        { expanded.value = false }
    }
    val activeAccount = accountManager.activeAccount
    // Only an expired enterprise account sets this flag; MainMenuAnchor turns it into the Warning
    // badge, which outranks every other badge.
    val overriddenAuthNotification = activeAccount is Account.ExpiredEnterprise
    // True for either authenticating variant; it leads to the Progress badge and the "Awaiting
    // login in browser" tooltip.
    val browserLogin = activeAccount is Account.JetBrainsAuthenticating || activeAccount is Account.EnterpriseAuthenticating
    // The order of concatenation is the order on screen. For example, an anonymous account with an
    // update available gives: account item, separator, Settings, Help, Check for updates, then
    // Quit when shown, then a separator and the update item.
    val items = buildAccountMenuItems(activeAccount, onOpenUrlRequest, onCloseMenuRequest) +
        buildGeneralMenuItems(mainMenuViewModel) +
        buildSelfUpdateMenuItems(appUpdates.value, handleUpdateRequest)
    
    Menu(
        menuItems = items,
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expanded = expanded,
        anchor = {
            anchor(MainMenuMetadata(appUpdates.value, overriddenAuthNotification, browserLogin))
        },
    )

    // Shown only after update(false) returned HasBlockers; the counts below tell the user what the
    // restart would interrupt.
    if (restartToUpdateDialogVisible.value) {
        val activeConnectionsCount = appUpdates.value.activeConnectionsCount
        val nonIdleToolsCount = appUpdates.value.nonIdleToolsCount
        RestartToUpdateDialog(
            activeConnectionsCount = activeConnectionsCount,
            nonIdleToolsCount = nonIdleToolsCount,
            onRestartRequest = remember(selfUpdateViewModel) {
                {
                    // The second attempt passes true. Scheduled and HasBlockers leave the dialog
                    // open, while NothingToUpdate and UpdateAlreadyInProgress close it, because
                    // nothing is left to confirm.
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
                    // Dismissing only hides the dialog; no update call is made.
                    restartToUpdateDialogVisible.value = false
                }
            }
        )
    }
    
    // The hotkey is active only while an update is available and no update is running; once either
    // condition changes, the effect leaves the composition and the hotkey stops triggering the
    // update.
    if (appUpdates.value.updateAvailable && !appUpdates.value.updateRunning) {
        HotkeyEffect(updateToolbox, handleUpdateRequest)
    }
}

@Composable
private fun MainMenuAnchorIcon() {
    // Default anchor content when MainMenu's caller passes no anchor.
    Icon(GenericImageKeys.settings)
}

/**
 * Chooses the tooltip by priority: disabled gives no tooltip, then browser login, downloaded
 * update, download with progress, download without progress, available update, and finally the
 * plain label. For example, with browserLogin true and updateDownloaded true, the "Awaiting login"
 * text wins. The destructuring skips the second component, so an expired enterprise account does
 * not change the tooltip.
 */
@Composable
internal fun withMainMenuAnchorTooltip(
    menuMetadata: MainMenuMetadata,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current

    val (appUpdates, _, browserLogin) = menuMetadata
    // No tooltip at all while the anchor is disabled
    val tooltip = when {
        !enabled -> null
        browserLogin -> i18n.tr("Account and settings. Awaiting login in browser…")
        appUpdates.updateDownloaded -> i18n.tr("Account and settings. Update downloaded.")
        appUpdates.updateRunning && appUpdates.downloadingProgress != null -> {
            // The progress state is collected only inside this branch; the null check above makes
            // the fallback to 0f a guard. A value of 0.426 becomes 42.6 and is cut to 42 by toInt,
            // so the text shows 42%.
            val progress = appUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
            val progressInPercents = (progress * 100).toInt()
            i18n.tr(
                "Account and settings. Downloading update… ({{progressInPercents}}%)",
                "progressInPercents" to progressInPercents.toString()
            )
        }
        // Reached while updateRunning is true and no progress source exists, for example before
        // the download reports any progress.
        appUpdates.updateRunning -> i18n.tr("Account and settings. Downloading update…")
        appUpdates.updateAvailable -> i18n.tr("Account and settings. Update is available.")
        else -> i18n.tr("Account and settings")
    }

    // A null text leaves the anchor without a tooltip, which is the disabled case above.
    TooltipArea(
        text = tooltip,
        modifier = modifier,
        content = { content() }
    )
}

/**
 * Picks one badge by priority: Warning for an expired enterprise account, then Progress for a
 * running update or browser login, then Notification for an available update, otherwise None. For
 * example, an expired account during a running update still shows Warning.
 */
@Composable
internal fun MainMenuAnchor(
    menuMetadata: MainMenuMetadata,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = { MenuFill() }
) {
    val (appUpdates, overriddenAuthNotification, browserLogin) = menuMetadata

    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        appUpdates.updateRunning || browserLogin -> Badge.Progress
        appUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }
    // Warning and Notification share the smaller default size and Progress uses the larger one;
    // None gets a zero size.
    val badgeSize = when (badge) {
        Badge.Warning -> DefaultBadgeSize
        Badge.Notification -> DefaultBadgeSize
        Badge.Progress -> ProgressBadgeSize
        else -> 0.unit
    }
    // Only the progress badge sits at the bottom end; every other badge, including None, is placed
    // at the top end.
    val position = when (badge) {
        Badge.Progress -> BadgeAlignment.BottomEnd
        else -> BadgeAlignment.TopEnd
    }
    // Tags let UI tests tell which badge is shown without inspecting its drawing.
    val testTag = when (badge) {
        Badge.Warning -> "BADGE_WARNING"
        Badge.Notification -> "BADGE_NOTIFICATION"
        Badge.Progress -> "BADGE_PROGRESS"
        else -> "BADGE_NONE"
    }
    // A container of fixed size with the icon centered keeps the badge position the same whatever
    // icon the caller passes.
    Box(
        modifier = modifier.size(largeIconContainerSize),
        contentAlignment = Alignment.Center
    ) {
        WithBadge(
            badge = badge,
            modifier = Modifier.testTag(testTag),
            badgeSize = badgeSize,
            badgeAlignment = position
        ) {
            icon()
        }
    }
}

/**
 * Lays out an avatar at 5 units on the left and stacks the name over the description on the right;
 * the enterprise and signed-in account content composables fill its three slots.
 */
@Composable
private fun AccountLayout(
    profileImage: @Composable (size: Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    HorizontalZebra(
        modifier = modifier,
        spacing = 1.5.unit
    ) {
        profileImage(5.unit)
        VerticalZebra(spacing = layoutSpaceTiny) {
            profileName()
            description()
        }
    }
}

/**
 * Content for an anonymous account: a subtitle with a link and a login button. Both start the
 * browser login and push the Signin event; the link also opens the clicked href, and its handler
 * returns true to the text component after closing the menu.
 */
@Composable
private fun JetBrainsAnonymousAccountMenuItemContent(
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val accountManager = LocalAccountManager.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The login process is looked up once per composition and captured by both click handlers
    // below.
    val oauthProcess = accountManager.getJba()
    VerticalZebra(spacing = getUnit(1.75)) {
        AppText(
            html = account.subtitle(i18n),
            color = AccountMenu.Item.Account.AccountName.color,
            fontSize = AccountMenu.Item.Account.AccountName.textSize,
            style = AccountMenu.Item.Account.AccountName.style,
            onLinkClick = { href ->
                onOpenUrlRequest(href)
                onCloseMenuRequest()
                oauthProcess.loginWithBrowser()
                statistics.push(StatisticsEvent.ClickJBA.Signin)
                true
            }
        )
        // Here the login starts and is logged before the menu closes; the link handler above
        // closes the menu first.
        ActionButton(i18n.ptr("action.login"), onClick = {
            oauthProcess.loginWithBrowser()
            statistics.push(StatisticsEvent.ClickJBA.Signin)
            onCloseMenuRequest()
        }, type = ActionButtonType.Default, auto = true)
    }
}

/**
 * Content while a login is pending: logout and settings buttons. Logout leaves the menu open,
 * while settings navigates first and then closes the menu.
 */
@Composable
private fun JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest: () -> Unit) {
    val statistics = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    VerticalZebra(spacing = getUnit(1.5)) {
        ActionButton(i18n.ptr("logout"), onClick = {
            accountManager.getJba().logout()
            statistics.push(StatisticsEvent.ClickJBA.Signout)
        }, type = ActionButtonType.Tertiary, auto = true)
        ActionButton(i18n.ptr("settings"), onClick = {
            navigator.navigate(SettingsNav())
            onCloseMenuRequest()
        }, type = ActionButtonType.Tertiary, auto = true)
    }
}

@Composable
private fun JetBrainsAccountMenuItemContent(account: Account.JetBrains) {
    // Destructuring takes the first two components of the account, which this function uses as
    // name and email.
    val (name, email) = account
    // The avatar falls back to the email when it cannot use the name; name and email are each cut
    // to one line with an ellipsis.
    AccountLayout(
        profileImage = {
            AccountAvatar(
                font = it,
                name = name,
                fallBackText = email
            )
        },
        profileName = {
            AppText(
                name,
                color = AccountMenu.Item.Account.AccountName.color,
                fontSize = AccountMenu.Item.Account.AccountName.textSize,
                style = AccountMenu.Item.Account.AccountName.style,
                maxLines = 1,
                overflow = Ellipsis
            )
        },
        {
            AppText(
                email,
                color = AccountMenu.Item.Account.AccountName.color,
                fontSize = AccountMenu.Item.Account.AccountName.textSize,
                style = AccountMenu.Item.Account.AccountName.style,
                maxLines = 1,
                overflow = Ellipsis
            )
        }
    )
}


/// JetBrains Enterprise

@Composable
private fun EnterpriseAuthenticatingAccountMenuItemContent(
    account: Account.EnterpriseAuthenticating,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val statistics = LocalStatisticsManager.current
    AccountLayout(
        profileImage = {
            EnterpriseTeamAvatar(it, account.avatarUrl)
        },
        profileName = {
            AppText(
                account.teamName,
                color = AccountMenu.Item.Account.AccountName.color,
                fontSize = AccountMenu.Item.Account.AccountName.textSize,
                style = AccountMenu.Item.Account.AccountName.style,
                maxLines = 1,
                overflow = Ellipsis
            )
        },
        {
            AccountAccessPending(account, onOpenUrlRequest, statistics, onCloseMenuRequest)
        }
    )
}

/**
 * Signed-in enterprise account: same layout as the pending case, with the enterprise metadata
 * detail as the description.
 */
@Composable
private fun EnterpriseAccountMenuItemContent(
    account: Account.Enterprise,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    AccountLayout(
        profileImage = {
            EnterpriseTeamAvatar(it, account.avatarUrl)
        },
        profileName = {
            AppText(
                account.teamName,
                color = AccountMenu.Item.Account.AccountName.color,
                fontSize = AccountMenu.Item.Account.AccountName.textSize,
                style = AccountMenu.Item.Account.AccountName.style,
                maxLines = 1,
                overflow = Ellipsis
            )
        },
        {
            AccountMenuEnterpriseDetail(i18n, account.metadata, statistics, onOpenUrlRequest, onCloseMenuRequest)
        }
    )
}

/**
 * An expired enterprise account replaces the avatar with a 24dp warning icon in light and dark
 * variants, and shows the team name over a status line of up to two lines.
 */
@Composable
private fun ExpiredEnterpriseAccountMenuItemContent(account: Account.ExpiredEnterprise) {
    val i18n = LocalI18n.current
    HorizontalZebra(spacing = getUnit(1)) {
        AppIcon(Icons.ExclamationTriangle, Icons.ExclamationTriangleDark, size = 24.dp)
        VerticalZebra(spacing = getUnit(0.25)) {
            AppText(
                account.teamName,
                color = AccountMenu.Item.Account.AccountName.color,
                fontSize = AccountMenu.Item.Account.AccountName.textSize,
                style = AccountMenu.Item.Account.AccountName.style,
                maxLines = 1,
                overflow = Ellipsis
            )
            AppText(
                i18n.ptr("library.account_menu.enterprise.status.expired"),
                color = AccountMenu.Item.Account.Status.color,
                fontSize = AccountMenu.Item.Account.Status.textSize,
                maxLines = 2,
                overflow = Ellipsis
            )
        }
    }
}

/**
 * Maps each Account variant to one MenuItem with sticky = true and a tag of its own, wrapping each
 * renderer in withEnabledContentAlpha. buildAccountMenuItems passes the same lambda for onOpenUrl
 * and onOpenUrlRequest. Register links are built by appending Urls.ENTERPRISE_REGISTER_PATH to
 * account.url, and every name click closes the menu before it opens the URL.
 */
@Composable
private fun AccountMenuItemFactory(
  account: Account,
  onOpenUrl: (String) -> Unit,
  onOpenUrlRequest: (String) -> Unit,
  onCloseMenuRequest: () -> Unit,
): MenuItem {
  return when (account) {
    is Account.JetBrainsAnonymous -> MenuItem(
      sticky = true,
      internalName = "JB_ANONYMOUS_ACCOUNT_MENU_ITEM",
      renderer = {
        withEnabledContentAlpha {
          JetBrainsAnonymousAccountMenuItem(
            onSignInClick = { onOpenUrl(Urls.LOGIN_ANONYMOUS_LICENSE) },
            onNameClick = {
              onCloseMenuRequest()
              onOpenUrl(Urls.JB_CABINET_DASHBOARD)
            },
          )
        }
      },
    )

    is Account.JetBrainsAuthenticating -> MenuItem(
      sticky = true,
      internalName = "JB_AUTHENTICATING_ACCOUNT_MENU_ITEM",
      renderer = {
        withEnabledContentAlpha {
          JetBrainsAuthenticatingAccountMenuItem(
            onCancelLogInClick = { onCloseMenuRequest() },
            joinClickDisabled = it
          )
        }
      },
    )

    is Account.JetBrains -> MenuItem(
      sticky = true,
      internalName = "JB_ACCOUNT_MENU_ITEM",
      renderer = { jb ->
        withEnabledContentAlpha {
          JetBrainsAccountMenuItem(
            name = account.name,
            avatarUrl = account.avatarUrl,
            disabled = jb,
          )
        }
      },
    )

    is Account.EnterpriseAuthenticating -> MenuItem(
      sticky = true,
      internalName = "ENTERPRISE_AUTHENTICATING_ACCOUNT_MENU_ITEM",
      renderer = { jb ->
        withEnabledContentAlpha {
          // Only the authenticating enterprise item is wrapped with the external-link icon, which
          // sits after the item content.
          withExternalLinkIcon { imageModifier ->
            EnterpriseAuthenticatingAccountMenuItem(
              name = account.name,
              url = account.url,
              rhizomeUrl = account.rhizomeUrl,
              disabled = jb,
              onRegisterClick = {
                onOpenUrlRequest(account.url + Urls.ENTERPRISE_REGISTER_PATH)
              },
              onNameClick = {
                onCloseMenuRequest()
                onOpenUrlRequest(account.rhizomeUrl)
              },
              imageModifier = imageModifier,
            )
          }
        }
      },
    )

    is Account.Enterprise -> MenuItem(
      sticky = true,
      internalName = "ENTERPRISE_ACCOUNT_MENU_ITEM",
      renderer = { jb ->
        withEnabledContentAlpha {
          EnterpriseAccountMenuItem(
            name = account.name,
            url = account.url,
            rhizomeUrl = account.rhizomeUrl,
            avatarUrl = account.avatarUrl,
            consentId = account.consentId,
            disabled = jb,
            onRegisterClick = {
              onOpenUrlRequest(account.url + Urls.ENTERPRISE_REGISTER_PATH)
            },
            onSwitchToLocal = {
              onOpenUrlRequest(account.url + Urls.ENTERPRISE_REGISTER_PATH)
            },
            onNameClick = {
              onCloseMenuRequest()
              onOpenUrlRequest(account.rhizomeUrl)
            }
          )
        }
      },
    )

    is Account.ExpiredEnterprise -> MenuItem(
      sticky = true,
      internalName = "EXPIRED_ENTERPRISE_ACCOUNT_MENU_ITEM",
      renderer = { jb ->
        withEnabledContentAlpha {
          ExpiredEnterpriseAccountMenuItem(
            name = account.name,
            url = account.url,
            rhizomeUrl = account.rhizomeUrl,
            avatarUrl = account.avatarUrl,
            disabled = jb,
            consentId = account.consentId,
          )
        }
      },
    )
  }
}

/**
 * Resets the content alpha so the wrapped content renders as enabled.
 */
@Composable
private fun withEnabledContentAlpha(
  content: @Composable () -> Unit
) {
  // Because alpha is forced to 1f, withExternalLinkIcon inside this wrapper reads 1f and picks the
  // Neutral color scheme, not Disabled.
  CompositionLocalProvider(
    LocalContentAlpha.provides(1f),
    content = content
  )
}

/**
 * Places the content, then an open-in-browser icon 0.25 units to its right; the content receives
 * Modifier.rightZebraItem() to apply to itself.
 */
@Composable
private fun withExternalLinkIcon(
  content: @Composable (Modifier) -> Unit
) = HorizontalZebra(0.25.unit) {
  content(
    Modifier.rightZebraItem()
  )

  Icon(
    imageVector = Icons.OpenInBrowser,
    contentDescription = null,
    colorScheme = LocalContentAlpha.current.let {
      // Only an alpha of exactly 0f picks Disabled; any other value, such as 0.38 or 1, gives
      // Neutral.
      when (it) {
        0f -> IconColorScheme.Disabled
        else -> IconColorScheme.Neutral
      }
    },
  )
}

// Account entry, separator and, for signed-in accounts, the account settings entry.
@Composable
private fun buildAccountMenuItems
(
  account: Account,
  onOpenUrlRequest: (String) -> Unit,
  onCloseMenuRequest: () -> Unit,
): List<MenuItem> {
  val highlightController = LocalHighlightController.current
  val statisticsManager = localStatisticsManager.current
  val settingsManager = localSettingsManager.current
  val navigator = localNavigator.current
  val i18n = localI18n.current
  // The same URL lambda is passed for both URL parameters, so every account item opens links
  // through the uriHandler from MainMenu.
  val accountMenuItem = AccountMenuItemFactory(
    account = account,
    onOpenUrl = onOpenUrlRequest,
    onOpenUrlRequest = onOpenUrlRequest,
    onCloseMenuRequest = onCloseMenuRequest,
  )

  // listOfNotNull drops the null third entry, so anonymous and authenticating accounts get only
  // their account item and a separator; every other variant also gets the account settings item.
  return listOfNotNull(
    accountMenuItem,
    MenuSeparator(),
    when (account) {
      is Account.JetBrainsAnonymous,
      is Account.JetBrainsAuthenticating,
        -> null

      else -> {
        // Remembered against the four dependencies so the click action is rebuilt only when one of
        // them changes.
        val onClick = remember(statisticsManager, settingsManager, navigator, highlightController) {
          {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { settings() }

            // The settings value must be a SelfSettings instance; any other type makes this cast
            // throw at click time.
            val settings = settingsManager.settings.value as SelfSettings

            // The flag picks the destination: the "jba-screen" screen when set, otherwise the
            // Settings screen, with a second statistics event and the Account field highlight
            // requested before navigating.
            if (settings.internal.enableLicenseUI) {
              navigator.navigate(Screen.RhizomeBacked("jba-screen"))
            } else {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selfSettings() }
              highlightController.request(FormFields.Account)
              navigator.navigate(Screen.Settings())
            }
          }
        }

        MenuItem(
          internalName = "ACCOUNT_MENU_ITEM",
          onClick = onClick,
          renderer = {
            MenuItemWithHint(
              title = i18n.gettext(I18nKeys.SELF_SETTINGS),
              hint = i18n.gettext(I18nKeys.SELF_SETTINGS_DESCRIPTION),
              disabled = it,
              // beta icon is only visible if not disabled
              icon = if (!it) ToolboxIcons.BETA_FEATURE else null
            )
          },
        )
      }
    },
  )
}

/**
 * Builds the general main menu items: Settings, Help, Check for updates and,
 * unless the tray icon is available in wide mode, a separator followed by Quit.
 */
@Composable
private fun buildGeneralMenuItems(mainMenuViewModel: MainMenuViewModel): List<MenuItem> {
  val adaptiveHighlightController = LocalHighlightController.current
  val statisticsManager = localStatisticsManager.current
  val navigator = localNavigator.current
  val i18n = localI18n.current
  val wideMode = localWideMode.current
  val windowDescriptor = localWindowDescriptor.current
  val lifecycleTracker = localLifecycleTracker.current
  // The tray state is read during composition, so the Quit entry follows it only when this
  // function recomposes.
  val isTrayIconInitialized = localTrayIconManager.current.isInitialized()
  // Coroutines launched from this scope are tied to the composition and are cancelled when it
  // leaves.
  val coroutineScope = rememberCoroutineScope()

  val settingsMenuItem = MenuItem(
    onClick = remember(statisticsManager, navigator) {
      {
        // Settings logs isHelp = false on both counters; Help below logs true, so the same two
        // counters tell the two entries apart.
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isHelp = false }
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selectedSettingsTabHelp = false }
        navigator.navigate(
          Screen.Settings()
        )
      }
    },
    label = i18n.tr("Settings"),
    id = "SETTINGS_MENU_ITEM",
    icon = { checked ->
      MinimalistIconButton(
        painter = painterResource(Icons.SETTINGS),
        contentDescription = i18n.tr("Settings"),
        checked = checked
      )
    }
  )

  val helpMenuItem = MenuItem(
    label = i18n.tr("Help"),
    id = "HELP_MENU_ITEM",
    onClick = remember(statisticsManager, adaptiveHighlightController, navigator) {
      {
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isHelp = true }
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selectedSettingsTabHelp = true }
        // The Help field highlight is requested before navigating to the About tab of Settings.
        adaptiveHighlightController.request(FormFields.Help)
        navigator.navigate(Screen.Settings(tabId = SettingsTabs.About))
      }
    }
  )

  val updateCheckMenuItem = MenuItem(
    onClick = remember(statisticsManager, coroutineScope, mainMenuViewModel) {
      {
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isSelfUpdate = true }
        // launch lets the click handler return at once while the update check runs in the
        // composition's scope.
        coroutineScope.launch {
          mainMenuViewModel.doSelfUpdateCheck(true)
        }
      }
    },
    label = i18n.tr("Check for updates"),

    id = "CHECK_FOR_UPDATES_MENU_ITEM",
    icon = { checked ->
      MinimalistIconButton(
        painter = painterResource(Icons.SETTINGS_CHECK_FOR_UPDATES),
        contentDescription = i18n.tr("Check for updates"),
        checked = checked
      )
    }
  )

  val menuItems = listOf(settingsMenuItem, helpMenuItem, updateCheckMenuItem)

  // Quit and its separator are left out only when wide mode and an initialized tray icon are both
  // present; for example, wide mode without a tray icon still shows Quit.
  val systemSpecificItems = if (wideMode && isTrayIconInitialized) {
    listOf()
  } else {
    listOf(
      MenuSeparator(),
      MenuItem(
        onClick = remember(statisticsManager, windowDescriptor, lifecycleTracker) {
          {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isQuit = true }
            // The window is hidden before the exit request, so it disappears even while the exit
            // is still being processed.
            windowDescriptor.setVisible(false)
            lifecycleTracker.uiExitRequest(lifecycleCause = "Quit in Main Menu clicked")
          }
        },
        label = i18n.tr("Quit"),
        id = "QUIT_MENU_ITEM",
        icon = { checked ->
          MinimalistIconButton(
            painter = painterResource(Icons.OUT),
            contentDescription = i18n.tr("Quit"),
            checked = checked
          )
        }
      )
    )
  }

  // General items always come first, and the optional Quit pair is appended last.
  return menuItems + systemSpecificItems
}

/**
 * Badge sizes shared by MainMenuAnchor and the update menu item, so the anchor and the list use
 * the same sizes.
 */
val DefaultBadgeSize = 0.75.getUnit()
val ProgressBadgeSize = 1.getUnit()

@Composable
private fun buildSelfUpdateMenuItems(selfUpdates: SelfUpdateViewState, onUpdateRequest: () -> Unit): List<MenuItem> {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // Without an available update the list is empty, so MainMenu adds neither a separator nor an
    // update item.
    if (!selfUpdates.updateAvailable) return emptyList()

    // The tooltip shows the raw version, and the accessible text below passes it through
    // accessibleVersion; apart from that the two are built the same way.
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

    // Label priority: downloaded, then running with progress, then running without progress, then
    // available. A downloaded update shows the restart label even while updateRunning is true.
    val updateMenuItemText = if (selfUpdates.updateDownloaded) {
        i18n.tr("Restart to complete update")
    } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
        // As in the tooltip, 0.426 becomes 42% after toInt truncation.
        val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
        val progressInPercents = (progress * 100).toInt()
        i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
    } else if (selfUpdates.updateRunning) {
        i18n.tr("Updating…")
    } else {
        i18n.tr("Download an update")
    }

    // The statistics type follows the same priority as the label, so each click reports the state
    // that was shown on screen.
    val updateMenuItemType = if (selfUpdates.updateDownloaded) {
        FusEnums.MainMenuItems.RESTART_TO_COMPLETE_UPDATE
    } else if (selfUpdates.updateRunning) {
        if (selfUpdates.downloadingProgress == null) FusEnums.MainMenuItems.UPDATING else FusEnums.MainMenuItems.DOWNLOADING_UPDATE
    } else {
        FusEnums.MainMenuItems.DOWNLOAD_UPDATE
    }

    // Disabled while an update is running, so clicks cannot start a second update.
    val updateMenuItem = MenuItem(
        enabled = !selfUpdates.updateRunning,
        clickAction = remember(statisticsManager, updateMenuItemType, onUpdateRequest) {
            {
                // Reports which update menu item was chosen before triggering the update
                statisticsManager.mainMenuItemClicked(updateMenuItemType)
                // The update type is reported first, then the shared handler from MainMenu runs,
                // which may open the restart dialog.
                onUpdateRequest()
            }
        },
        tooltip = updateMenuItemTooltipText,
        accessibleText = updateMenuItemAccessibleText,
        testTag = "UPDATE_MENU_ITEM",
        trailingContent = {
            BasicText(updateMenuItemText)
            if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
                // A running download shows a progress ring; otherwise a downloaded update shows an
                // exclamation badge, and neither appears in the plain available state.
                val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
                CircularProgress(progress, ProgressBadgeSize)
            } else if (selfUpdates.updateDownloaded) {
                Badge(Icons.Notification.Exclamation, DefaultBadgeSize)
            }
        }
    )

    // The separator keeps the update entry apart from the general items that come before it.
    return listOf(MenuSeparator(), updateMenuItem)
}

/**
 * Reads the current self-update state out of its State holder.
 */
private fun mainMenuAppUpdatesState(appUpdates: State<SelfUpdateViewState>) = appUpdates.value

private fun mainMenuRestartDialogVisible(state: MutableState<Boolean>) = state.value

/**
 * Writes the dialog visibility; used by the restart confirm and dismiss helpers below.
 */
private fun MutableState<Boolean>.setVisible(value: Boolean) {
    this.value = value
}

private fun openMainMenuUrl(uriHandler: UriHandler, url: String) {
    uriHandler.openUri(url)
}

/**
 * Hides the dialog first and then calls update(true) whatever result it returns, whereas the
 * inline handler in MainMenu keeps the dialog open on Scheduled or HasBlockers.
 */
private fun onMainMenuRestartConfirmed(
    selfUpdateViewModel: SelfUpdateViewModel,
    restartToUpdateDialogVisible: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    restartToUpdateDialogVisible.setVisible(false)
    selfUpdateViewModel.update(true)
}

private fun onMainMenuRestartDismissed(
    restartToUpdateDialogVisible: MutableState<Boolean>,
    eventGenerator: EventGenerator
) {
    restartToUpdateDialogVisible.setVisible(false)
}

/**
 * Builds the anchor metadata from the current update state and the two account flags, then renders
 * the anchor with it.
 */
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

/**
 * Shows the name in the default color and the description in the secondary text color below it.
 */
@Composable
private fun ColumnScope.accountLayoutContent(
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit
) {
    profileName()
    WithContentColor(contentColor = CrystalPalette.General.secondaryText) {
        description()
    }
}

/**
 * Row variant: the profile image at ProfileImageSize with 0.25 units of vertical padding, then a
 * column with 0.5-unit spacing for the name and description.
 */
@Composable
private fun RowScope.accountLayoutContent(
    profileImage: @Composable (Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.padding(
            vertical = 0.25.unit
        )
    ) {
        profileImage(ProfileImageSize)
    }

    VerticalZebra(0.5.unit) {
        accountLayoutDetails(profileName = profileName, description = description)
    }
}

/**
 * Logs the anonymous-account item with the guide action, mouse as generator and the main window,
 * then opens the guide URL localized through i18n and closes the menu.
 */
private fun openJbaGuideUrl(
    statisticsManager: StatisticsManager,
    account: Account.JetBrainsAnonymous,
    i18n: I18n,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
    value: String
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
        // Report what was clicked
        setAction(FusEnums.MainMenuActions.OPEN_JBA_GUIDE_URL)
        setGenerator(FusEnums.UIGenerator.MOUSE)
        // Reported window
        setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
    }
    onOpenUrlRequest(account.jbaUserGuideUrl.localize(i18n))
    onCloseMenuRequest()
}

/**
 * Log In and Create an Account buttons for the anonymous account. Each click logs a main-menu
 * event and a separate account event, then opens the URL returned by the provider and closes the
 * menu, so the URL is requested before the menu goes away.
 */
@Composable
private fun RowScope.jetBrainsAnonymousAccountMenuItemRow(
    statisticsManager: StatisticsManager,
    onOpenUrlRequest: (String, ) -> Unit,
    jbaProvider: JetBrainsAccountProvider,
    onCloseMenuRequest: () -> Unit,
    i18n: I18n,
) {
    val onLoginButtonClick: () -> Unit = remember(statisticsManager, onOpenUrlRequest, jbaProvider, onCloseMenuRequest) {
        {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                // Report what was clicked
                setAction(FusEnums.MainMenuActions.LOG_IN)
                setGenerator(FusEnums.UIGenerator.MOUSE)
                // Reported window
                setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
            }
            // Report what was clicked
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
            )
            // initiateLogin is called on each click, and its returned URL is opened through the
            // caller's handler.
            onOpenUrlRequest(jbaProvider.initiateLogin())
            onCloseMenuRequest()
        }
    }

    // Login is the primary button; both labels carry the external-link icon because they open the
    // browser.
    Button(
        onClick = onLoginButtonClick, modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_LOG_IN_BUTTON"), primary = true
    ) {
        withExternalLinkIcon { modifier ->
            Text(i18n.tr("Log In"), modifier = modifier)
        }
    }
    val onSignUpButtonClick: () -> Unit = remember(statisticsManager, onOpenUrlRequest, jbaProvider, onCloseMenuRequest) {
        {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                setItem(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT)
                // Report what was clicked
                setAction(FusEnums.MainMenuActions.CREATE_ACCOUNT)
                setGenerator(FusEnums.UIGenerator.MOUSE)
                // Reported window
                setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
            }

            // Report what was clicked
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.REGISTER,
                FusEnums.UIGenerator.MOUSE,
            )
            // Same order as login: log both events, open the URL from initiateSignup, then close
            // the menu.
            onOpenUrlRequest(jbaProvider.initiateSignup())
            onCloseMenuRequest()
        }
    }

    Button(
        onSignUpButtonClick, modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_SIGN_UP_BUTTON")
    ) {
        withExternalLinkIcon { modifier ->
            Text(i18n.tr("Create an Account"), modifier = modifier)
        }
    }
}
