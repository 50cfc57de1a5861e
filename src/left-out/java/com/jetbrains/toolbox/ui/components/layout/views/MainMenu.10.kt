/*
 * Builds private composable pieces of a main menu, along with the usage-log field setters that go
 * with them. Each account item wrapper narrows an Account to one subtype with a cast and renders
 * the matching content composable inside withEnabledContentAlpha, so the caller must pick the
 * wrapper that fits the account's real subtype. withExternalLinkIcon lays caller content beside a
 * small external-link icon on a shared baseline. Each log helper fills one FusFieldDescriptions
 * record: MainMenu records get an item, a CLICK action, MOUSE as generator and a window, while
 * UISettings records get only OPEN and MOUSE.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.navigation.checkForUpdates
import com.jetbrains.toolbox.ui.navigation.navigateToSettings
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
private fun jetBrainsAuthenticatingMenuItem(onCloseMenuRequest: () -> Unit, enabled: Boolean) {
    withEnabledContentAlpha {
        // Only the close callback reaches this content, so no account or URL handler is passed
        // through.
        JetBrainsAuthenticatingAccountMenuItemContent(onCloseMenuRequest)
    }
}

@Composable
private fun jetBrainsMenuItem(account: Account, enabled: Boolean) {
    // The cast throws ClassCastException when account is any other subtype, so callers must
    // dispatch on the subtype before choosing this wrapper.
    withEnabledContentAlpha { JetBrainsAccountMenuItemContent(account as Account.JetBrains) }
}

@Composable
private fun enterpriseAuthenticatingMenuItem(
    account: Account,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
    enabled: Boolean,
) {
    withEnabledContentAlpha {
        // The same cast rule holds here: passing an Account.Enterprise fails at runtime, because
        // this wrapper needs Account.EnterpriseAuthenticating.
        EnterpriseAuthenticatingAccountMenuItemContent(
            account as Account.EnterpriseAuthenticating,
            onOpenUrlRequest,
            onCloseMenuRequest,
        )
    }
}

@Composable
private fun enterpriseMenuItem(
    account: Account,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
    enabled: Boolean,
) {
    withEnabledContentAlpha {
        EnterpriseAccountMenuItemContent(
            account as Account.Enterprise,
            onOpenUrlRequest,
            onCloseMenuRequest,
        )
    }
}

@Composable
private fun expiredEnterpriseMenuItem(account: Account, enabled: Boolean) {
    withEnabledContentAlpha {
        ExpiredEnterpriseAccountMenuItemContent(account as Account.ExpiredEnterprise)
    }
}

@Composable
private fun accountMenuItem(
    account: Account,
    onOpenUrl: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
    enabled: Boolean,
) {
    // Unlike the typed wrappers, this one hands the account over uncast, which leaves the subtype
    // choice to accountMenuItemContent.
    withEnabledContentAlpha { accountMenuItemContent(account, onOpenUrl, onCloseMenuRequest) }
}

@Composable
private fun withExternalLinkIcon(content: @Composable (Modifier) -> Unit) {
    HorizontalZebra {
        // The content receives a baseline-aligning modifier, so its text lines up with the icon
        // placed in the alignedByBaseline block that follows.
        content(Modifier.alignByBaseline())
        alignedByBaseline {
            // The icon has an empty content description and DefaultAlpha, and it is sized to 12 dp
            // and centered vertically in the row.
            Icon(
                Icons.ExternalLink,
                "",
                Modifier.letAlpha(DefaultAlpha)
                    .size(12.dp)
                    .align(Alignment.CenterVertically),
                RegularTheme.defaultIconPrimary,
            )
        }
    }
}

private fun logOpenAccountInSettings(logVararg: FusFieldDescriptions.MainMenu) {
    // All four fields are set on the record that is passed in; nothing is sent from here.
    logVararg.setItem(FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS)
    logVararg.setAction(FusEnums.MainMenuActions.CLICK)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
    logVararg.setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
}

private fun logOpenAccountUi(logVararg: FusFieldDescriptions.UISettings) {
    // UISettings records carry no item or window, only the action and the generator.
    logVararg.setAction(FusEnums.UIAction.OPEN)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
}

@Composable
private fun I18n.accountMenuTitle(enabled: Boolean) {
    Text(tr("Account"))
}

private fun logOpenSettings(logVararg: FusFieldDescriptions.MainMenu) {
    logVararg.setItem(FusEnums.MainMenuItems.OPEN_SETTINGS)
    logVararg.setAction(FusEnums.MainMenuActions.CLICK)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
    logVararg.setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
}

private fun logOpenSettingsUi(logVararg: FusFieldDescriptions.UISettings) {
    logVararg.setAction(FusEnums.UIAction.OPEN)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
}

private fun logOpenHelpInSettings(logVararg: FusFieldDescriptions.MainMenu) {
    logVararg.setItem(FusEnums.MainMenuItems.OPEN_HELP_IN_SETTINGS)
    logVararg.setAction(FusEnums.MainMenuActions.CLICK)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
    logVararg.setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
}

private fun logOpenHelpUi(logVararg: FusFieldDescriptions.UISettings) {
    logVararg.setAction(FusEnums.UIAction.OPEN)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
}

private fun logCheckForUpdates(logVararg: FusFieldDescriptions.MainMenu) {
    logVararg.setItem(FusEnums.MainMenuItems.CHECK_FOR_UPDATES)
    logVararg.setAction(FusEnums.MainMenuActions.CLICK)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
    logVararg.setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
}

private fun logQuit(logVararg: FusFieldDescriptions.MainMenu) {
    logVararg.setItem(FusEnums.MainMenuItems.QUIT)
    logVararg.setAction(FusEnums.MainMenuActions.CLICK)
    logVararg.setGenerator(FusEnums.UIGenerator.MOUSE)
    // Unlike the other MainMenu loggers, quit reports the WIDGET window instead of MAIN_WINDOW.
    logVararg.setWindow(FusEnums.ReportedWindow.WIDGET)
}

@Composable
private fun settingsMenuItem(i18n: I18n, enabled: Boolean) {
    // The label is translated through the given I18n when composed, and navigateToSettings is
    // handed over as the item's action.
    MenuItemWithHotkey(
        i18n.tr("Settings"),
        navigateToSettings,
    )
}

@Composable
private fun checkForUpdatesMenuItem(i18n: I18n, enabled: Boolean) {
    // This mirrors settingsMenuItem, passing checkForUpdates as the action in place of navigation.
    MenuItemWithHotkey(
        i18n.tr("Check for updates"),
        checkForUpdates,
    )
}
