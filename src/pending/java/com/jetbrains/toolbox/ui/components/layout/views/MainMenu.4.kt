package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localSettingsManager
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
private fun AccountMenuItemFactory(
  account: Account,
  onOpenUrl: (String) -> Unit,
  onOpenUrlRequest: (String) -> Unit,
  onCloseMenuRequest: () -> Unit,
): MenuItem {
  // Exhaustive over Account, and every account entry is sticky, unlike the settings entry below.
  return when (account) {
    is Account.JetBrainsAnonymous -> MenuItem(
      sticky = true,
      internalName = "JB_ANONYMOUS_ACCOUNT_MENU_ITEM",
      renderer = {
        withEnabledContentAlpha {
          // Sign-in leaves the menu open, while a name click closes the menu before opening the
          // dashboard.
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
  // Forces full opacity even when the menu lowers alpha for disabled items. Disabled state reaches
  // the item only through its disabled flag.
  CompositionLocalProvider(
    LocalContentAlpha.provides(1f),
    content = content
  )
}

@Composable
private fun withExternalLinkIcon(
  content: @Composable (Modifier) -> Unit
) = HorizontalZebra(0.25.unit) {
  // The content takes the right zebra slot's modifier, and the link icon is drawn after it.
  content(
    Modifier.rightZebraItem()
  )

  Icon(
    imageVector = Icons.OpenInBrowser,
    contentDescription = null,
    colorScheme = LocalContentAlpha.current.let {
      when (it) {
        // Only an alpha of exactly 0f shows the disabled color. Under withEnabledContentAlpha the
        // alpha is 1f, so the icon is Neutral there.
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
  // Composition locals can only be read during composition, so they are captured here for use
  // inside the non-composable click lambda.
  val highlightController = LocalHighlightController.current
  val statisticsManager = localStatisticsManager.current
  val settingsManager = localSettingsManager.current
  val navigator = localNavigator.current
  val i18n = localI18n.current
  // The same callback is passed for both URL parameters, so both paths open URLs the same way.
  val accountMenuItem = AccountMenuItemFactory(
    account = account,
    onOpenUrl = onOpenUrlRequest,
    onOpenUrlRequest = onOpenUrlRequest,
    onCloseMenuRequest = onCloseMenuRequest,
  )

  // Anonymous and authenticating accounts yield null here, so their list holds only the account
  // entry and the separator.
  return listOfNotNull(
    accountMenuItem,
    MenuSeparator(),
    when (account) {
      is Account.JetBrainsAnonymous,
      is Account.JetBrainsAuthenticating,
        -> null

      else -> {
        // Keyed on the four locals, so the click lambda is rebuilt only when one of them changes.
        val onClick = remember(statisticsManager, settingsManager, navigator, highlightController) {
          {
            // Logged on every click, whichever screen is opened next.
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { settings() }

            // The cast throws if the settings value is not SelfSettings. It is read on each click,
            // so the current flag decides, not the one present at composition.
            val settings = settingsManager.settings.value as SelfSettings

            if (settings.internal.enableLicenseUI) {
              navigator.navigate(Screen.RhizomeBacked("jba-screen"))
            } else {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selfSettings() }
              // The highlight is requested before navigating so the settings screen can pick up
              // the Account field.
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
