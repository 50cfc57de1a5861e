/*
 * Builds the main window header in Compose: a top row with a provider selector menu, a what's-new
 * icon, a main menu and an open-main-window action, and below it a wrapping row that shows
 * enterprise management and login state. MainHeader reads account, enterprise config and
 * navigation state from composition locals and collects their flows, so the header recomposes
 * whenever any of them emits. ProvidersSelector passes the provider view-model state through
 * sortProviders, builds menu items from the result and registers Alt+number shortcuts for bundled
 * providers. Every provider menu click and shortcut goes through one shared navigation helper. The
 * remaining private composables draw the rows, icons and login warning that these two use.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.views.WhatsNewIcon
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.testing.LocalTestingEnvironment

// Bundled providers listed here come first, in this order.
private val wellKnownProviderOrder = listOf(
  "local",
  "ssh",
  "spaceport",
  "dummy"
)

@Composable
fun MainHeader(
  selfUpdateViewModel: SelfUpdateViewModel,
  applicationsRefresher: ApplicationsRefresher,
  providerSelectorViewModel: ProviderSelectorViewModel,
  modifier: Modifier = Modifier,
  padding: PaddingValues = DefaultMainHeaderPadding
) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val i18n = LocalI18n.current
  val wideMode = LocalWideMode.current
  val isTestingEnvironment = LocalTestingEnvironment.current
  // collectAsState subscribes to each flow, so a new config, auth state, account or screen causes
  // MainHeader to recompose and re-evaluate every branch below.
  val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
  val enterpriseAccount = accountManager.enterprise
  val enterpriseAuthState by enterpriseAccount.authState.collectAsState()
  val enterpriseAccountState by enterpriseAccount.activeAccount.collectAsState()
  val navigator = LocalNavigator.current
  // The current screen is passed to OpenInMainWindowAction, so the main window opens on whatever
  // screen the header is showing.
  val selectedScreen by navigator.current.collectAsState()
  Column(
    modifier = modifier.fillMaxWidth().padding(padding),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    HorizontalZebra(
      getUnit(1),
      modifier = Modifier.fillMaxWidth().padding(DefaultMainHeaderInnerPadding),
      verticalAlignment = Alignment.CenterVertically
    ) {
      AppLogoImage()
      // weight(1f) gives this Row all the width left after the logo container, and Arrangement.End
      // pushes the controls to the right edge.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Content alpha is forced to 1, so these controls draw at full opacity whatever alpha an
        // enclosing provider sets.
        CompositionLocalProvider(LocalContentAlpha provides 1f) {
          ProvidersSelector(providerSelectorViewModel)
          Spacer(modifier = Modifier.width(getUnit(0.75)))
          WhatsNewIcon(selfUpdateViewModel)
          // The older MainMenuOld, which also gets the applications refresher, is used only
          // outside a testing environment and outside wide mode; in every other combination
          // MainMenu is shown.
          if (!isTestingEnvironment && !wideMode) {
            MainMenuOld(
              selfUpdateViewModel = selfUpdateViewModel,
              applicationsRefresher = applicationsRefresher
            )
          } else {
            MainMenu(selfUpdateViewModel = selfUpdateViewModel)
          }
          OpenInMainWindowAction(
            text = i18n.tr("Open main window"),
            screen = selectedScreen,
            enabled = true,
            report = FusEnums.ReportedWindow.WIDGET
          )
        }
      }
    }

    // Everything in the second row uses body3 in the secondary text colour; the Loader below takes
    // its colour from this same style.
    CompositionLocalProvider(
      LocalTextStyle provides MaterialTheme.typography.body3.copy(color = CrystalPalette.General.secondaryText.current)
    ) {
      // The minimum height keeps this row from collapsing to zero height when none of the
      // enterprise content is shown.
      FlowRow(
        modifier = Modifier.fillMaxWidth().heightIn(min = getUnit(2)).padding(start = 50.dp),
        horizontalArrangement = Arrangement.spacedBy(getUnit(1))
      ) {
        // The row stays empty unless a config is loaded and it carries a machineConfig; a null
        // config or a null machineConfig skips the whole block.
        enterpriseConfig?.machineConfig?.let { actualConfig ->
          if (enterpriseAccountState?.isAdmin == true) {
            // Normal and hover colours are both set to primary text, so the link keeps the same
            // colour when hovered.
            CompositionLocalProvider(
              LocalLinkStyle provides LocalLinkStyle.current.copy(
                normalColor = CrystalPalette.General.primaryText,
                hoverColor = CrystalPalette.General.primaryText
              )
            ) {
              TaggedText(
                text = i18n.tr("managed by [url]{{companyName}}[/url]", "companyName" to actualConfig.companyName),
                onClick = { uriHandler.openUri(actualConfig.tbeServerUrl) })
            }
          } else {
            Text(text = i18n.tr("managed by {{companyName}}", "companyName" to actualConfig.companyName))
          }
          // A non-null auth state is shown as a login in progress; Retry calls initiateLogin again
          // and opens the URI it returns.
          if (enterpriseAuthState != null) {
            Loader(
              modifier = Modifier.alignByBaseline(),
              color = LocalTextStyle.current.color
            ) {
              TaggedText(
                text = i18n.tr("Logging in… [url]Retry[/url]"),
                onClick = { uriHandler.openUri(enterpriseAccount.initiateLogin(actualConfig)) })
            }
          }
          // The warning needs all of these: no auth state, auth not overridden by the config, and
          // either no active account or one marked expired. For example, an account with expired =
          // true and a null auth state shows the warning, while expired = false shows nothing.
          if (enterpriseAuthState == null && !enterpriseConfig.isOverriddenAuth()) {
            if (enterpriseAccountState == null || enterpriseAccountState?.expired == true) {
              EnterpriseAuthenticationWarning(actualConfig)
            }
          }
        }
      }
    }
  }
}

@Composable
private fun AppLogoImage(modifier: Modifier = Modifier, padding: PaddingValues = DefaultAppLogoPadding) {
  // This padded container sits at the start of the header row, ahead of the weighted Row.
  HorizontalZebra(
    getUnit(1.5),
    modifier = modifier.padding(padding),
    verticalAlignment = Alignment.CenterVertically
  ) {
  }
}

/**
 * Rebuilds the menu on each recomposition in this order: Recents, a separator, the bundled
 * providers, then a separator and the external providers if any exist, a separator if any provider
 * exists, and finally Manage plugins.
 */
@Composable
private fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Maps a provider id to a screen: "local" goes to Main, "recents" goes to Recents, and any other
  // id goes to GatewayProvider with that id. Menu clicks and global shortcuts both go through this
  // helper.
  fun handleProvidersMenuClick(id: DevEnvironmentProviderId) {
    navigator.navigate(
      when (id.id) {
        "local" -> Screen.Main
        "recents" -> Screen.Recents
        else -> Screen.GatewayProvider(id)
      }
    )
  }

  // The list is not remembered, so it is rebuilt from the current state every time this composable
  // recomposes.
  val itemsList = mutableListOf<MenuItem>()

  // remember keeps the expanded flag across recompositions; Menu and SelectAnchor share this one
  // state object.
  val expandedState = remember { mutableStateOf(false) }
  val providers = sortProviders(viewModel.state.collectAsState().value)
  val selectedScreen by navigator.current.collectAsState()
  // Chooses what the anchor shows. On Recents the result is null, so the Recents entry is drawn.
  // On a remote screen it is the provider with a matching id, or the first provider if none
  // matches. On any other screen it is the first provider. An empty provider list also gives null.
  val selectedProvider = when (selectedScreen) {
    is Screen.Recents -> null
    is Screen.RemoteScreen -> providers.allProviders.find { it.id == (selectedScreen as Screen.RemoteScreen).providerId } ?: providers.allProviders.firstOrNull()
    else -> providers.allProviders.firstOrNull()
  }

  // Alt+1, Alt+2, ... for bundled providers; null where no key exists for the number
  val bundledProvidersHotkeys = providers.bundledProviders.indices.map { index ->
    InputKey.fromNumber(index + 1)?.let { Hotkey(InputKey.Alt, it) }
  }

  itemsList.add(
    MenuItem(
      onClick = { handleProvidersMenuClick(DevEnvironmentProviderId("recents")) },
      text = i18n.tr("Recents"),
      icon = {
        RecentsMenuItem()
      }
    )
  )

  itemsList.add(MenuSeparator())

  // Index i matches bundledProvidersHotkeys because both come from the same bundledProviders list.
  providers.bundledProviders.forEachIndexed { i, provider ->
    itemsList.add(
      MenuItem(
        onClick = { handleProvidersMenuClick(provider.id) },
        text = provider.name,
        icon = {
          ProvidersListItemWithHotkey(provider = provider, notificationType = ProviderUpdateNotification.InlineIcon, hotkey = bundledProvidersHotkeys[i])
        }
      )
    )
  }

  if (providers.externalProviders.isNotEmpty()) {
    itemsList.add(MenuSeparator())
    providers.externalProviders.forEach { provider ->
      itemsList.add(
        MenuItem(
          onClick = { handleProvidersMenuClick(provider.id) },
          text = provider.name,
          icon = {
            ProvidersListItem(provider = provider, updateNotificationType = ProviderUpdateNotification.InlineIcon)
          }
        )
      )
    }
  }

  // With no providers at all, the menu reduces to Recents, one separator and Manage plugins.
  if (providers.allProviders.isNotEmpty()) {
    itemsList.add(MenuSeparator())
  }

  // A single provider with an update sets this flag. It adds the update icon to Manage plugins and
  // forces the badge on the anchor.
  val updateAvailable = providers.allProviders.any(ProviderSelectorViewState::updateAvailable)
  val managePlugins = i18n.tr("Manage plugins…")
  itemsList.add(MenuItem(onClick = { navigator.navigate(Screen.GatewayPlugins) },
                         text = managePlugins,
                         icon = {
                           if (updateAvailable) {
                             MenuItemTextWithIcon(managePlugins, icon = { modifier -> ProviderListItemUpdateIcon(modifier) })
                           }
                           else {
                             Text(text = managePlugins)
                           }
                         }))

  Menu(items = itemsList, expanded = expandedState) {
    SelectAnchor(expanded = expandedState.value) {
      if (selectedProvider == null) {
        RecentsMenuItem()
      } else {
        // Because forceUpdateNotification is set, the anchor icon gets a badge when any provider
        // has an update, even when the selected provider has none.
        ProvidersListItem(provider = selectedProvider, updateNotificationType = ProviderUpdateNotification.IconBadge, forceUpdateNotification = updateAvailable)
      }
    }
  }

  // Each shortcut is registered with global = true and runs the same navigation as its menu item.
  // Null hotkeys are skipped, so bundled providers beyond the available number keys get no
  // shortcut.
  DisposableShortcutSubscription(providers.bundledProviders) {
    providers.bundledProviders.forEachIndexed { i, provider ->
      bundledProvidersHotkeys[i].apply {
        if (this != null) {
          addShortcut(shortcut = this, global = true) {
            handleProvidersMenuClick(provider.id)
          }
        }
      }
    }
  }
}

/**
 * Appends an icon tag after two spaces and maps its key to the given composable. For example,
 * "Manage plugins…" becomes "Manage plugins…  [icon]item-icon[/icon]", with the icon drawn where
 * the tag sits.
 */
@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
  val icons = mapOf("item-icon" to icon)
  val intro = "$text  [icon]item-icon[/icon]"
  TaggedText(
    text = intro,
    icons = icons,
    modifier = modifier
  )
}

/**
 * The tooltip names the company from the config. The link starts a login through the enterprise
 * account and opens the returned URI, and the test tag lets UI tests find the button.
 */
@Composable
private fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, modifier: Modifier = Modifier) {
  val accountManager = LocalAccountManager.current
  val enterpriseAccount = accountManager.enterprise
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current

  TooltipArea(
    tooltip = i18n.tr(
      "Log in to use IDEs, plugins, and configurations approved by {{companyName}}",
      "companyName" to actualConfig.companyName
    )
  ) {
    TaggedText(
      text = "[icon]warning[/icon] [url]Log in[/url]",
      modifier = modifier.testTag("LOGIN_BUTTON"),
      onClick = { uriHandler.openUri(enterpriseAccount.initiateLogin(actualConfig)) },
      icons = mapOf("warning" to @Composable { iconModifier: Modifier ->
        Column(modifier = iconModifier) {
          Icon(Icons.Stroke.Notifications.AuthenticationExpiredBadge)
        }
      })
    )
  }
}

/**
 * The Recents entry uses the running image and appears both as a menu item and as the anchor when
 * no provider is selected.
 */
@Composable
private fun RecentsMenuItem() {
  val i18n = LocalI18n.current
  ProvidersMenuItem(text = i18n.tr("Recents"), icon = GenericImageKeys.running)
}

@Composable
private fun ProvidersMenuItem(text: String, icon: ImageKey, modifier: Modifier = Modifier) {
  // The icon and the label are aligned on a shared baseline, and the icon is sized at getUnit(2).
  HorizontalZebra(getUnit(1), modifier = modifier) {
    alignedByBaseline {
      Icon(icon, size = getUnit(2))
    }
    Text(text = text, modifier = Modifier.alignByBaseline())
  }
}

@Composable
private fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
  Icon(GenericImageKeys.update, contentDescription = null, tint = CrystalPalette.Blues.primaryAccent.current, modifier = modifier)
}

/**
 * The update marker shows when the provider has an update or when forced. IconBadge puts a badge
 * at the top end of the icon, and InlineIcon puts the update icon after the name. For example, no
 * update with force = true and IconBadge still draws the badge.
 */
@Composable
private fun ProvidersListItem(
  provider: ProviderSelectorViewState,
  updateNotificationType: ProviderUpdateNotification,
  modifier: Modifier = Modifier,
  forceUpdateNotification: Boolean = false
) {
  val showUpdateNotification = provider.updateAvailable || forceUpdateNotification
  HorizontalZebra(getUnit(1), modifier = modifier) {
    alignedByBaseline {
      if (showUpdateNotification && updateNotificationType == ProviderUpdateNotification.IconBadge) {
        WithBadge(badge = Badge.Notification, badgeSize = DefaultBadgeSize, badgeAlignment = BadgeAlignment.TopEnd) {
          ProvidersListItemIcon(provider = provider)
        }
      } else {
        ProvidersListItemIcon(provider = provider)
      }
    }

    if (showUpdateNotification && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
      MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline(), icon = { modifier -> ProviderListItemUpdateIcon(modifier) })
    } else {
      Text(text = provider.name, modifier = Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun ProvidersListItemWithHotkey(
  provider: ProviderSelectorViewState,
  notificationType: ProviderUpdateNotification,
  hotkey: Hotkey?,
  modifier: Modifier = Modifier
) {
  MenuItemWithHotkey(hotkey) {
    ProvidersListItem(provider = provider, updateNotificationType = notificationType, modifier = modifier)
  }
}

/**
 * A provider without an icon gets an Avatar built from its name with its id as seed. Otherwise its
 * image is drawn at imageSize, tinted with the primary text colour.
 */
@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = getUnit(2)) {
  when (val icon = provider.icon) {
    null -> Avatar(provider.name, seed = provider.id, size = imageSize, shape = MaterialTheme.shapes.small)
    else -> Image(
      icon.uiImage,
      contentDescription = null,
      modifier = Modifier.size(imageSize),
      colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
    )
  }
}

/**
 * Gives the position in wellKnownProviderOrder, so "ssh" gives 1. Ids not in the list, such as
 * "abc", give Int.MAX_VALUE and sort after every listed id.
 */
private val ProviderSelectorViewState.sortKey: Int
  get() {
    val index = wellKnownProviderOrder.indexOf(this.id.id)
    return if (index == -1) {
      Int.MAX_VALUE
    } else {
      index
    }
  }

/**
 * Splits the list on isBundled. Bundled providers sort by sortKey and then by name, so unlisted
 * bundled ids follow the listed ones in name order. External providers sort by name alone. Both
 * sorts are stable, so equal keys keep their input order.
 */
private fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
  val (bundledProviders, externalProviders) = providers.partition { it.isBundled }
  val sortedBundledProviders = bundledProviders.sortedWith(compareBy(ProviderSelectorViewState::sortKey, ProviderSelectorViewState::name))
  val sortedExternalProviders = externalProviders.sortedBy(ProviderSelectorViewState::name)
  return Providers(sortedBundledProviders, sortedExternalProviders)
}

private val DefaultMainHeaderPadding = PaddingValues(getUnit(1))

/**
 * There is no bottom padding, so the enterprise row sits directly below the control row.
 */
private val DefaultMainHeaderInnerPadding = PaddingValues(start = getUnit(1), top = getUnit(2), end = getUnit(1))

/**
 * This padding applies only on the horizontal sides of the logo container.
 */
private val DefaultAppLogoPadding = PaddingValues(horizontal = getUnit(1))
