/*
 * Builds the top header of the main window: a row with the app name, a provider selector menu, a
 * what's-new gift icon, the main menu and an open-in-main-window action, followed by a wrapping
 * row of enterprise status text. ViewTopLevelHeader reads its managers from composition locals,
 * keeps the view models for the lifetime of the composition and passes them down to the child
 * composables. Provider state is split into bundled and external groups and sorted by
 * sortProviders. Both menu clicks and Alt+number shortcuts go through handleProvidersMenuClick to
 * pick a navigation target. The what's-new icon stays visible until a build number saved in
 * storage catches up with the running build.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalProviderViewManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.components.MainMenu
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.mainmenu.defaultBadgeSize
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.plus

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.body3

// Bundled providers listed here come first, in this order
private val wellKnownProviderOrder = listOf(
  "local",
  "ssh",
  "dummy"
)

/**
 * Outer padding of the whole header, used when the caller passes no padding.
 */
private val DefaultMainHeaderPadding = PaddingValues(getUnit(1))

/**
 * Inner padding of the top row, with no bottom value so the enterprise row below sits close to it.
 */
private val DefaultMainHeaderInnerPadding = PaddingValues(
  start = getUnit(1),
  top = getUnit(2),
  end = getUnit(1)
)

/**
 * Only horizontal padding, so the app name lines up vertically with the centred icons in the row.
 */
private val DefaultAppLogoPadding = PaddingValues(
  horizontal = getUnit(1),
)


/**
 * Public entry point for the header. Each view model is created inside remember, so a
 * recomposition reuses the same instances instead of asking the managers for new ones. The
 * enterprise row renders content only when the enterprise config has a machine config. In that
 * case it always shows a "managed by" line and adds at most one of two status items: a login
 * loader while an auth flow is in progress, or a login warning when there is no usable account.
 */
@Composable
fun ViewTopLevelHeader(
  modifier: Modifier = Modifier,
  padding: PaddingValues = DefaultMainHeaderPadding,
) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val i18n = LocalI18n.current

  val providerViewManager = LocalProviderViewManager.current

  val toolboxAppViewManager = LocalToolboxAppViewManager.current

  val coroutineScope = rememberCoroutineScope()
  // Provider selector work runs on Dispatchers.Default but stays tied to the composition's scope,
  // so it is cancelled when the header leaves the composition.
  val computationScope = remember { coroutineScope + Dispatchers.Default }
  val selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
  val mainMenuViewModel = remember { toolboxAppViewManager.mainMenuViewModel() }
  val providerSelectorViewModel =
    remember { providerViewManager.providerSelector(computationScope) }

  val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
  val enterpriseAccountManager = accountManager.enterprise
  val enterpriseAuthState = enterpriseAccountManager.authState.collectAsState()
  val activeEnterpriseAccount = enterpriseAccountManager.activeAccount.collectAsState()

  val navigator = LocalNavigator.current
  // The current screen is passed to OpenInMainWindowAction, so that action follows navigation.
  val current by navigator.current.collectAsState()

  Column(modifier.fillMaxWidth().padding(padding)) {
    SpacedRow(getUnit(1), Modifier.fillMaxWidth().padding(DefaultMainHeaderInnerPadding), Alignment.CenterVertically) {
      AppLogoImage()

      Row(
        modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Forces full content alpha so the selector, icons and menu anchor draw at full opacity
        // whatever alpha the surrounding content uses.
        CompositionLocalProvider(LocalContentAlpha provides 1f) {
          ProvidersSelector(providerSelectorViewModel)
          HSpacer(getUnit(0.75))
          WhatsNewIcon(selfUpdateViewModel)

          val mainMenuCallbacks = rememberStandardMainMenuCallbacks(
            selfUpdateViewModel = selfUpdateViewModel,
            mainMenuViewModel = mainMenuViewModel,
          )
          MainMenu(mainMenuCallbacks) {
            MainMenuAnchor(it)
          }

          OpenInMainWindowAction(tooltipText = i18n.tr("Open main window"), screen = current)
        }
      }
    }
    CompositionLocalProvider(
      LocalTextStyle provides MaterialTheme.typography.body3.copy(color = CrystalPalette.General.secondaryText.current),
    ) {
      // The 50.dp start indent is a fixed value, unlike the getUnit-based spacing used elsewhere
      // in the header.
      FlowRow(
        modifier = Modifier.fillMaxWidth().heightIn(min = getUnit(2)).padding(start = 50.dp),
        horizontalArrangement = Arrangement.spacedBy(getUnit(1)),
      ) {
        enterpriseConfig?.machineConfig?.let { machineConfig ->
          if (activeEnterpriseAccount.value?.isAdmin == true) {
            CompositionLocalProvider(
              LocalLinkStyle provides LocalLinkStyle.current.copy(
                CrystalPalette.General.primaryText,
                CrystalPalette.General.primaryText
              )
            ) {
              TaggedText(
                i18n.tr("managed by [url]{{companyName}}[/url]", "companyName" to machineConfig.companyName),
                onLinkClick = { uriHandler.openUri(machineConfig.tbeServerUrl) }
              )
            }
          }
          else {
            Text(i18n.tr("managed by {{companyName}}", "companyName" to machineConfig.companyName))
          }

          // A non-null auth state means a login is in progress. The Retry link starts a new login
          // and opens the URI that initiateLogin returns.
          if (enterpriseAuthState.value != null) {
            Loader(Modifier.alignByBaseline(), color = LocalTextStyle.current.color) {
              TaggedText(
                i18n.tr("Logging in\u2026 [url]Retry[/url]"),
                onLinkClick = { uriHandler.openUri(enterpriseAccountManager.initiateLogin(machineConfig)) }
              )
            }
          }

          // The warning appears only when no login is running, auth is not overridden by the
          // config, and the account is either missing or expired. For example, an expired account
          // with no login in progress shows the warning, but the same account during a login shows
          // only the loader.
          if (enterpriseAuthState.value == null && !enterpriseConfig.isOverriddenAuth()) {
            if (activeEnterpriseAccount.value == null || activeEnterpriseAccount.value?.expired == true) {
              EnterpriseAuthenticationWarning(machineConfig)
            }
          }
        }
      }
    }
  }
}

/**
 * Shows the app name as plain text inside the logo slot, with the logo padding applied.
 */
@Composable
private fun AppLogoImage(
  modifier: Modifier = Modifier,
  padding: PaddingValues = DefaultAppLogoPadding
) {
  SpacedRow(getUnit(1.5), modifier.padding(padding), Alignment.CenterVertically) {
    Text("Toolbox")
  }
}

/**
 * Builds the provider drop-down menu. The items appear in this order: Recents, a separator, the
 * bundled providers, then a separator and the external providers if there are any, then a
 * separator if any provider exists, and finally "Manage plugins…". With no providers at all the
 * menu is Recents, one separator and Manage plugins. The anchor shows the provider for the current
 * screen. It falls back to the first sorted provider, or to the Recents item when the Recents
 * screen is showing.
 */
@Composable
private fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // The item list is rebuilt on every composition, so it always matches the latest provider state.
  val menuItems = mutableListOf<MenuItem>()
  val expandedState = remember { mutableStateOf(false) }

  val providers = sortProviders(viewModel.state.collectAsState().value)
  val current = navigator.current.collectAsState().value

  // A remote screen whose provider is no longer listed falls back to the first provider. If the
  // list is empty, selectedItem is null and the anchor shows Recents.
  val selectedItem = when (val screen = current) {
    Screen.Recents -> null
    is Screen.RemoteScreen -> providers.allProviders.find { it.id == screen.providerId } ?: providers.allProviders.firstOrNull()
    else -> providers.allProviders.firstOrNull()
  }

  // Alt+1, Alt+2, ... for the bundled providers; null where no number key exists
  val bundledProvidersHotkeys = buildList {
    // The list has one entry per bundled provider, in the same order, so both the menu and the
    // shortcut code below can look up a hotkey by provider index. For example, the third bundled
    // provider gets Alt+3.
    repeat(providers.bundledProviders.size) { index ->
      add(InputKey.fromNumber(index + 1)?.let { Hotkey(InputKey.Alt, it) })
    }
  }

  menuItems.add(MenuItem(
    onClick = { handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents")) },
    text = i18n.tr("Recents")) {
      RecentsMenuItem()
    }
  )
  menuItems.add(MenuSeparator())

  providers.bundledProviders.forEachIndexed { index, provider ->
    menuItems.add(MenuItem(
      onClick = { handleProvidersMenuClick(navigator, provider.id) },
      text = provider.name) {
        ProvidersListItemWithHotkey(provider, ProviderUpdateNotification.InlineIcon, bundledProvidersHotkeys[index])
      }
    )
  }

  if (providers.externalProviders.isNotEmpty()) {
    menuItems.add(MenuSeparator())
    providers.externalProviders.forEach { provider ->
      menuItems.add(MenuItem(
        onClick = { handleProvidersMenuClick(navigator, provider.id) },
        text = provider.name) {
          ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon)
        }
      )
    }
  }

  if (providers.allProviders.isNotEmpty()) {
    menuItems.add(MenuSeparator())
  }

  // Computed once over every provider. The Manage plugins item and the anchor badge both use it.
  val anyProviderUpdateAvailable = providers.allProviders.any { it.updateAvailable }
  val managePluginsText = i18n.tr("Manage plugins\u2026")

  menuItems.add(MenuItem(
    onClick = { navigator.navigate(Screen.GatewayPlugins) },
    text = managePluginsText) {
      if (anyProviderUpdateAvailable) {
        MenuItemTextWithIcon(text = managePluginsText, icon = { modifier ->
          ProviderListItemUpdateIcon(modifier)
        })
      }
      else {
        Text(managePluginsText)
      }
    }
  )

  Menu(menuItems, expandedState = expandedState) {
    SelectAnchor(expandedState.value) {
      if (selectedItem == null) {
        RecentsMenuItem()
      }
      else {
        // The anchor uses a badge instead of an inline icon and forces it on when any provider has
        // an update. The closed menu can then signal an update even if the selected provider has
        // none.
        ProvidersListItem(
          selectedItem,
          updateNotificationType = ProviderUpdateNotification.IconBadge,
          forceUpdateNotification = anyProviderUpdateAvailable
        )
      }
    }
  }

  // Keyed on the bundled provider list, so the Alt+number shortcuts are re-registered whenever
  // that list changes. Providers without a hotkey are skipped.
  DisposableShortcutSubscription(providers.bundledProviders) {
    providers.bundledProviders.forEachIndexed { index, provider ->
      bundledProvidersHotkeys[index]?.let { hotkey ->
        addShortcut(hotkey, true) {
          handleProvidersMenuClick(navigator, provider.id)
        }
      }
    }
  }
}

/**
 * Appends an inline icon placeholder to the text. The placeholder name must match the key in
 * inlineIcons, or the icon is not drawn.
 */
@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
  TaggedText(
    text = "$text  [icon]item-icon[/icon]",
    modifier = modifier,
    inlineIcons = mapOf("item-icon" to @Composable { iconModifier: Modifier -> icon(iconModifier) })
  )
}

/**
 * Login link with a warning icon, wrapped in a tooltip that names the company. The LOGIN_BUTTON
 * test tag lets UI tests find the link. Clicking it opens the URI returned by initiateLogin for
 * this machine config.
 */
@Composable
private fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, modifier: Modifier = Modifier) {
  val accountManager = LocalAccountManager.current
  val enterpriseAccountProvider = accountManager.enterprise
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current

  TooltipArea(i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}", "companyName" to actualConfig.companyName)) {
    TaggedText(
      "[icon]warning[/icon] [url]Log in[/url]",
      modifier = modifier.testTag("LOGIN_BUTTON"),
      onLinkClick = { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) },
      inlineIcons = mapOf("warning" to @Composable { imageModifier: Modifier -> Icon(GenericImageKeys.warning, modifier = imageModifier, contentDescription = "Warning icon") })
    )
  }
}

/**
 * Recents row, shown both in the menu and as the anchor when no provider is selected.
 */
@Composable
private fun RecentsMenuItem() {
  val i18n = LocalI18n.current
  ProvidersMenuItem(i18n.tr("Recents"), GenericImageKeys.running)
}

/**
 * Icon and text are aligned on a shared baseline, so differently sized icons stay in line with the
 * label.
 */
@Composable
private fun ProvidersMenuItem(text: String, icon: ImageKey, modifier: Modifier = Modifier) {
  SpacedRow(spacing = getUnit(1), modifier = modifier) {
    alignedByBaseline {
      Icon(icon, size = getUnit(2))
    }
    Text(text, modifier = Modifier.alignByBaseline())
  }
}

/**
 * The update icon is tinted with the primary accent color. Its content description is null.
 */
@Composable
private fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
  Icon(
    GenericImageKeys.update,
    null,
    modifier = modifier,
    tint = CrystalPalette.Blues.primaryAccent.current
  )
}

/**
 * Draws a provider row. updateNotificationType decides where the update marker goes: a badge on
 * the icon (IconBadge) or an icon after the name (InlineIcon). Nothing is drawn if neither the
 * provider nor forceUpdateNotification reports an update.
 */
@Composable
private fun ProvidersListItem(
  provider: ProviderSelectorViewState,
  updateNotificationType: ProviderUpdateNotification,
  modifier: Modifier = Modifier,
  forceUpdateNotification: Boolean = false,
) {
  val updateableIcon = provider.updateAvailable || forceUpdateNotification

  SpacedRow(spacing = getUnit(1), modifier = modifier) {
    alignedByBaseline {
      if (updateableIcon && updateNotificationType == ProviderUpdateNotification.IconBadge) {
        WithBadge(Badge.Notification, badgeSize = defaultBadgeSize, badgeAlignment = BadgeAlignment.TopEnd) {
          ProvidersListItemIcon(provider)
        }
      }
      else {
        ProvidersListItemIcon(provider)
      }
    }
    if (updateableIcon && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
      MenuItemTextWithIcon(provider.name, modifier = Modifier.alignByBaseline()) {
        ProviderListItemUpdateIcon(it)
      }
    }
    else {
      Text(provider.name, modifier = Modifier.alignByBaseline())
    }
  }
}

/**
 * Wraps a provider row with its hotkey hint. A null hotkey is passed straight to
 * MenuItemWithHotkey.
 */
@Composable
private fun ProvidersListItemWithHotkey(
  provider: ProviderSelectorViewState,
  notificationType: ProviderUpdateNotification,
  hotkey: Hotkey?,
  modifier: Modifier = Modifier
) {
  MenuItemWithHotkey(hotkey) {
    ProvidersListItem(provider, notificationType, modifier)
  }
}

/**
 * Providers without an icon get an avatar seeded by their id, which keeps the avatar the same
 * between compositions. Icons are tinted with the primary text color.
 */
@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = getUnit(2)) {
  if (provider.icon == null) {
    Avatar(provider.name, seed = provider.id.id, size = imageSize, shape = MaterialTheme.shapes.small)
  }
  else {
    Image(
      provider.icon!!.uiImage,
      contentDescription = null,
      modifier = Modifier.size(imageSize),
      colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
    )
  }
}

/**
 * Known ids get their position in wellKnownProviderOrder: "local" gives 0 and "ssh" gives 1. Any
 * other id gives Integer.MAX_VALUE, so it sorts after all known ids.
 */
private fun getSortKey(provider: ProviderSelectorViewState) = wellKnownProviderOrder.indexOf(provider.id.id).let { if (it == -1) Integer.MAX_VALUE else it }

/**
 * Bundled providers are ordered by the well-known key and then by name. For example, bundled
 * "ssh", "b" and "a" sort to ssh, a, b, because both unknown ids tie at MAX_VALUE and fall back to
 * name order. External providers are sorted by name only.
 */
private fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
  val (bundledProviders, externalProviders) = providers.partition { it.isBundled }

  return Providers(
    bundledProviders.sortedWith { provider1, provider2 ->
      compareBy<ProviderSelectorViewState> { getSortKey(it) }.then(compareBy { it.name })
        .compare(provider1, provider2)
    },
    externalProviders.sortedBy { it.name }
  )
}

/**
 * Returns true only when what's-new data exists, it has not been shown for this build, and no
 * self-update is pending. For example, a stored build number at or above the running build hides
 * the icon, while a null stored value counts as never shown.
 */
private fun shouldShowWhatsNew(
  selfUpdates: SelfUpdateViewState,
  whatsNew: WhatsNew?,
  lastShownBuildNumber: BuildNumber?
): Boolean {
  val shownInBuild = lastShownBuildNumber != null && lastShownBuildNumber >= Build.buildNumber
  val updatePending = selfUpdates.updateAvailable

  return whatsNew != null && !shownInBuild && !updatePending
}

/**
 * Shows a gift icon that opens the what's-new screen for the running build. The data starts as
 * null and is filled in by a suspend call, so the icon stays hidden until that call returns a
 * non-null value.
 */
@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val selfUpdates by selfUpdateViewModel.state.collectAsState()
  val storageManager = LocalStorageManager.current
  val lastShownVersion = storageManager.storage.collectAsState().value.lastShownWhatsNewBuildNumber
  val whatsNewInCurrentVersion by produceState<WhatsNew?>(null) {
    value = selfUpdateViewModel.getWhatsNewInCurrentBuild()
  }

  if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentVersion, lastShownVersion)) {
    val tooltipText = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion)

    TooltipArea(tooltipText) {
      IconButton(
        GenericImageKeys.gift,
        onClick = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            withSelf(selfUpdates.currentBuildNumber.value)
            source = FusEnums.UISource.HEADER
          }

          navigator.navigate(Screen.WhatsNewInCurrentApp(selfUpdates.currentNameAndVersion, whatsNewInCurrentVersion))

          // Snapshot builds keep showing the icon
          if (!Build.isSNAPSHOT) {
            // Saving the running build number makes shouldShowWhatsNew return false on the next
            // storage emission, so the icon disappears after one click.
            storageManager.storage.update { it.copy(lastShownWhatsNewBuildNumber = Build.buildNumber) }
          }
        }
      )
    }
  }
}

/**
 * Maps a provider id to a screen. "local" opens the main screen, the "recents" pseudo id opens
 * Recents, and every other id opens that provider's gateway screen.
 */
private fun handleProvidersMenuClick(navigator: Navigator, id: DevEnvironmentProviderId) {
  when (id.id) {
    "local" -> navigator.navigate(Screen.Main)
    "recents" -> navigator.navigate(Screen.Recents)
    else -> navigator.navigate(Screen.GatewayProvider(id))
  }
}
