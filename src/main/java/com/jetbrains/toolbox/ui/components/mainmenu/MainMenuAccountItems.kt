/*
 * Builds the account entry of the main menu, with content chosen by the account's variant: log-in
 * and sign-up buttons when anonymous, a waiting line with links while logging in, avatar, name and
 * email once signed in, company details for enterprise accounts, and a warning when expired. Every
 * click handler first logs a main-menu event through one shared lambda, then calls the matching
 * MainMenuCallbacks method, and links then close the menu. A separate holder keeps one
 * external-link icon lambda for reuse.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.Loader
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localWindowId
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.material.LocalContentColor
import androidx.compose.ui.unit.Dp

/**
 * Size of both the personal avatar and the company logo, so the signed-in and enterprise forms
 * line up.
 */
private val AccountAvatarSize = 4.unit

/**
 * The account entry at the top of the main menu, one form per kind of [account]. Its clicks go to
 * [callbacks] and are counted under the main-menu statistics; links close the menu.
 */
@Composable
internal fun AccountMenuItemFactory(
  account: Account,
  callbacks: MainMenuCallbacks,
  statisticsManager: StatisticsManager,
  onCloseMenuRequest: () -> Unit,
): MenuItem {
  // Composition locals can only be read in composition, so they are read here once and captured by
  // the click lambdas, which run later outside it.
  val i18n = localI18n.current
  val windowId = localWindowId.current.name
  // Shared by every handler below: the caller supplies item and action, and the rest of the event
  // is filled in the same way each time, always tagged as mouse-generated.
  val log = { item: FusEnums.MainMenuItems, action: FusEnums.MainMenuActions ->
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
      // The this. qualifiers are needed because the lambda's parameters and the local windowId
      // share these names; bare names would resolve to those read-only values instead of the
      // event's properties.
      this.item = item
      this.action = action
      generator = FusEnums.UIGenerator.MOUSE
      this.windowId = windowId
    }
  }
  // As an expression with no else, this when compiles only while it covers every Account subtype,
  // so a new subtype needs its own branch here.
  return when (account) {
    is Account.JetBrainsAnonymous -> MenuItem(testTag = "JB_ANONYMOUS_ACCOUNT_MENU_ITEM", onClick = null) {
      // The item has no click of its own; only the two buttons act, set in a row above the
      // explanation.
      SpacedColumn(1.unit) {
        SpacedRow(1.unit) {
          // Unlike the links in the other forms, neither button closes the menu after its
          // callback.
          Button(text = i18n.tr("Log in"), modifier = Modifier.testTag("JB_LOGIN_BUTTON"), primary = true, onClick = {
            log(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT, FusEnums.MainMenuActions.LOG_IN)
            callbacks.onJbaLogIn()
          })
          Button(text = i18n.tr("Create account"), modifier = Modifier.testTag("JB_CREATE_ACCOUNT_BUTTON"), onClick = {
            log(FusEnums.MainMenuItems.JB_ANONYMOUS_ACCOUNT, FusEnums.MainMenuActions.CREATE_ACCOUNT)
            callbacks.onJbaSignUp()
          })
        }
        SecondaryText(i18n.tr("Log in to get access to your licenses and sync settings."))
      }
    }

    is Account.JetBrainsAuthenticating -> MenuItem(testTag = "JB_AUTHENTICATING_ACCOUNT_MENU_ITEM", onClick = null) {
      SpacedColumn(1.unit) {
        Loader { SecondaryText(i18n.tr("Awaiting login in browser…"), Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TEXT")) }
        SpacedRow(2.5.unit) {
          // Both links log, call back and then close the menu, in that order.
          Link(i18n.tr("Troubleshoot…"), Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TROUBLESHOOT_LINK"), onClick = {
            log(FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT, FusEnums.MainMenuActions.TROUBLESHOOT)
            callbacks.onJbaTroubleshoot()
            onCloseMenuRequest()
          })
          Link(i18n.tr("Cancel"), Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_CANCEL_LOGIN_LINK"), onClick = {
            log(FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT, FusEnums.MainMenuActions.CANCEL_LOGIN)
            callbacks.onJbaCancelLogin()
            onCloseMenuRequest()
          })
        }
      }
    }

    is Account.JetBrains -> MenuItem(testTag = "JB_ACCOUNT_MENU_ITEM", accessibleContent = account.name, onClick = null) {
      SpacedRow(1.5.unit) {
        // The avatar is labelled with the name but seeded with the email.
        Avatar(account.name, seed = account.email, size = AccountAvatarSize)
        SpacedColumn(0.25.unit) {
          Text(account.name, Modifier.testTag("JB_ACCOUNT_TEXT"))
          SecondaryText(account.email, Modifier.testTag("JB_ACCOUNT_DESCRIPTION"))
        }
      }
    }

    is Account.Enterprise -> MenuItem(testTag = "ENTERPRISE_ACCOUNT_MENU_ITEM", accessibleContent = account.name, onClick = null) {
      SpacedRow(1.5.unit) {
        // The logo gets the account name as its seed; the authenticating form below passes none.
        CompanyIcon(account.companyLogoUrl, AccountAvatarSize, account.companyName, seed = account.name)
        SpacedColumn(0.25.unit) {
          Text(account.name, Modifier.testTag("ENTERPRISE_ACCOUNT_TEXT"))
          // A local val can be smart-cast to non-null for the check and inside the click lambda,
          // which reading the property each time may not allow.
          val serverUrl = account.serverUrl
          // Only an administrator gets the organisation's server as a link.
          if (account.isAdmin && serverUrl != null) {
            // The [url] markup in the translated text marks the company name as the link; its
            // click opens the same serverUrl that passed the check.
            TaggedText(
              i18n.tr("Account managed by [url]{{companyName}}[/url]", "companyName" to account.companyName),
              Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_ADMIN_TEXT"),
              onLinkClick = {
                log(FusEnums.MainMenuItems.ENTERPRISE_ACCOUNT, FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL)
                callbacks.onOpenEnterpriseUrl(serverUrl)
                onCloseMenuRequest()
              }
            )
          } else {
            // Non-admins, and admins with no server URL, get the same sentence without a link.
            SecondaryText(i18n.tr("Account managed by {{companyName}}", "companyName" to account.companyName))
          }
        }
      }
    }

    is Account.EnterpriseAuthenticating -> MenuItem(testTag = "ENTERPRISE_AUTHENTICATING_ACCOUNT_MENU_ITEM", accessibleContent = account.companyName, onClick = null) {
      SpacedRow(1.5.unit) {
        CompanyIcon(account.companyLogoUrl, AccountAvatarSize, account.companyName)
        SpacedColumn(0.25.unit) {
          Text(account.companyName, Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_TEXT"))
          // Without a server URL the form shows only the company name.
          account.serverUrl?.let { serverUrl ->
            Link(serverUrl, Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_COMPANY_LINK"), onClick = {
              log(FusEnums.MainMenuItems.ENTERPRISE_AUTHENTICATING_ACCOUNT, FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL)
              callbacks.onOpenEnterpriseUrl(serverUrl)
              onCloseMenuRequest()
            })
          }
        }
      }
    }

    is Account.ExpiredEnterprise -> MenuItem(testTag = "ENTERPRISE_EXPIRED_ACCOUNT_MENU_ITEM", onClick = null) {
      SpacedRow(1.unit) {
        Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
        Text(account.message.localize(i18n))
      }
    }
  }
}

/**
 * The icon lambda is created once and handed out as the same instance; it reads LocalContentColor
 * only when invoked, so its tint follows where it is placed.
 */
internal object ComposableSingletonsMainMenuAccountItems {
  /**
   * One shared external-link icon, 2 units in size, tinted with the current content colour,
   * without padding.
   */
  private var externalLinkIcon: @Composable (() -> Unit) = {
    Icon(
      key = GenericImageKeys.externalLink,
      size = 2.unit,
      tint = LocalContentColor.current,
    )
  }

  /**
   * Returns the same lambda instance on every call.
   */
  fun getExternalLinkIcon(): @Composable (() -> Unit) {
    return externalLinkIcon
  }
}
