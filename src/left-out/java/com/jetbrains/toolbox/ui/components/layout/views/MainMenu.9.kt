/*
 * Renders parts of the main menu's account entry for enterprise, enterprise-authenticating and
 * expired enterprise accounts. When a company logo data URL is set, the avatars show that logo;
 * otherwise they fall back to a generated Avatar. Each clickable company link does three things in
 * order. It logs a main-menu statistics event for a mouse action in the main window, passes the
 * company URL to onOpenUrlRequest, then calls onCloseMenuRequest.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.CrystalPalette

// Composables that draw the account entries of the main menu, for each kind of account.

@Composable
private fun JetBrainsAccountMenuItemDescription(
    email: String
) {
    // The e-mail is shown both as the text and as its overflow text.
    TextWithOverflow(
        email,
        email,
        Modifier.testTag("JB_ACCOUNT_DESCRIPTION")
    )
}

/**
 * A null companyLogoUrl selects the generated avatar built from the company name. Any non-null
 * value is drawn as an image, and both branches are given the same size.
 */
@Composable
private fun EnterpriseAuthenticatingCompanyAvatar(account: Account.EnterpriseAuthenticating, size: Dp) {
    if (account.companyLogoUrl == null) {
        Avatar(account.companyName, size = size)
    } else {
        ImageFromDataUrl(
            account.companyLogoUrl,
            modifier = Modifier.size(size)
        )
    }
}

@Composable
private fun EnterpriseAuthenticatingCompanyName(account: Account.EnterpriseAuthenticating) {
    Text(account.companyName, modifier = Modifier.testTag(("ENTERPRISE_AUTHENTICATING_ACCOUNT_TEXT")))
}

@Composable
private fun EnterpriseAuthenticatingCompanyLink(account: Account.EnterpriseAuthenticating, statisticsManager: StatisticsManager, onOpenUrlRequest: (String) -> Unit, onCloseMenuRequest: () -> Unit) {
    Link(
        account.companyUrl,
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_COMPANY_LINK"),
        singleLine = true
    ) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
            item = FusEnums.MainMenuItems.ENTERPRISE_AUTHENTICATING_ACCOUNT
            action = FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL
            generator = FusEnums.UIGenerator.MOUSE
            window = FusEnums.ReportedWindow.MAIN_WINDOW
        }
        // The URL is handed to the caller first, and the menu is closed only after that.
        onOpenUrlRequest(account.companyUrl)
        onCloseMenuRequest()
    }
}

@Composable
private fun EnterpriseAccountAvatar(account: Account.Enterprise, size: Dp) {
    if (account.companyLogoUrl == null) {
        // When the account has no e-mail, its name is also passed as the e-mail argument, so
        // Avatar always receives a non-null value.
        Avatar(account.name, size = size, email = account.email ?: account.name)
    } else {
        ImageFromDataUrl(
            account.companyLogoUrl,
            modifier = Modifier.size(size),
        )
    }
}

@Composable
private fun EnterpriseAccountName(account: Account.Enterprise) {
    Text(account.name, modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_TEXT"))
}

@Composable
private fun EnterpriseAccountManagedBy(account: Account.Enterprise, i18n: I18n, statisticsManager: StatisticsManager, onOpenUrlRequest: (String) -> Unit, onCloseMenuRequest: () -> Unit) {
    // Only admins get the managed-by sentence as TaggedText, where the company name is clickable.
    // Other users see plain Text from a translation key without the [url] markers.
    val admin = account.isAdmin()
    if (admin) {
        TaggedText(
            text = i18n.tr("Account managed by [url]{{companyName}}[/url]", "companyName" to account.companyName),
            modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_ADMIN_TEXT")
        ) {
            // This follows the same log, open and close order as the enterprise-authenticating
            // link, but the event is reported under the enterprise account item.
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.ENTERPRISE_ACCOUNT
                action = FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL
                generator = FusEnums.UIGenerator.MOUSE
                window = FusEnums.ReportedWindow.MAIN_WINDOW
            }
            onOpenUrlRequest(account.companyUrl)
            onCloseMenuRequest()
        }
    } else {
        Text(
            i18n.tr("Account managed by {{companyName}}", "companyName" to account.companyName),
            modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_TEXT")
        )
    }
}

@Composable
private fun RowScope.ExpiredEnterpriseWarning(account: Account.ExpiredEnterprise, i18n: I18n) {
    // With the RowScope receiver, the icon and text are laid out inside the caller's Row. The icon
    // is tinted with the palette's current yellow status color.
    Icon(
        key = GenericImageKeys.warning,
        tint = CrystalPalette.Statuses.yellow.current
    )
    // warningText is localized with the given I18n each time this composes.
    Text(account.warningText.localize(i18n))
}

@Composable
private fun AccountMenuItemFactoryContent(account: Account, onOpenUrl: (String) -> Unit, onCloseMenuRequest: () -> Unit) {
    // The account is cast to Account.JetBrainsAnonymous, so callers must pass only that subtype.
    // Any other Account makes the cast throw ClassCastException.
    JetBrainsAnonymousAccountMenuItemContent(account as Account.JetBrainsAnonymous, onOpenUrl, onCloseMenuRequest)
}
