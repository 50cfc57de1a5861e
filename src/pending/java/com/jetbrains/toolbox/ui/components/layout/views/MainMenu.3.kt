package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow.Companion.Ellipsis
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun JetBrainsAnonymousAccountMenuItemContent(
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val accountManager = LocalAccountManager.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // This is resolved once per composition, and both click handlers below use this same instance.
    val oauthProcess = accountManager.getJba()
    VerticalZebra(spacing = getUnit(1.75)) {
        // A link in the subtitle does three things: it opens the link, closes the menu and starts
        // browser login. It logs the same sign-in event as the button below, so either path counts
        // as one sign-in click.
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
        // The menu closes only after login has started and the event is logged.
        ActionButton(i18n.ptr("action.login"), onClick = {
            oauthProcess.loginWithBrowser()
            statistics.push(StatisticsEvent.ClickJBA.Signin)
            onCloseMenuRequest()
        }, type = ActionButtonType.Default, auto = true)
    }
}

@Composable
private fun JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest: () -> Unit) {
    val statistics = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    VerticalZebra(spacing = getUnit(1.5)) {
        // Logout leaves the menu open, while Settings closes it after navigating.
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
    // Positional destructuring: the first component is shown as the name and the second as the
    // email fallback. Reordering the properties of Account.JetBrains would swap them.
    val (name, email) = account
    AccountLayout(
        avatar = {
            AccountAvatar(
                font = it,
                name = name,
                fallBackText = email
            )
        },
        name = {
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
            // This third positional argument fills the slot under the name. Email reuses the
            // name's style and is also cut to one line.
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
        avatar = {
            EnterpriseTeamAvatar(it, account.avatarUrl)
        },
        name = {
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
            // The statistics manager is read here and passed down, so the pending view does not
            // look it up itself.
            AccountAccessPending(account, onOpenUrlRequest, statistics, onCloseMenuRequest)
        }
    )
}

@Composable
private fun EnterpriseAccountMenuItemContent(
    account: Account.Enterprise,
    onOpenUrlRequest: (url: String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    AccountLayout(
        avatar = {
            EnterpriseTeamAvatar(it, account.avatarUrl)
        },
        name = {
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
            // Enterprise details receive the metadata plus the same open-url and close-menu
            // callbacks as the other account rows.
            AccountMenuEnterpriseDetail(i18n, account.metadata, statistics, onOpenUrlRequest, onCloseMenuRequest)
        }
    )
}

@Composable
private fun ExpiredEnterpriseAccountMenuItemContent(account: Account.ExpiredEnterprise) {
    val i18n = LocalI18n.current
    HorizontalZebra(spacing = getUnit(1)) {
        // The warning icon has light and dark variants and a fixed 24dp size instead of a
        // unit-based one.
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
            // The expired status may wrap to two lines before truncating, while the team name
            // above stays on one.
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
