/*
 * Composable pieces of the main menu's JetBrains Account section: the signed-out view with login,
 * sign-up and a learn-more note; the in-progress view with a loader and troubleshoot and cancel
 * links; and small avatar and name helpers. Every clickable element first records a main-menu
 * usage event through statisticsManager.logger and then acts. Where the menu should go away,
 * onCloseMenuRequest is called last, after the action has been started. All visible strings pass
 * through tr from the i18n receiver.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

// Menu content shown while no JetBrains Account is logged in: login actions plus an explanatory note.
@Composable
private fun ColumnScope.anonymousAccountContent(
    statisticsManager: StatisticsManager,
    onOpenUrlRequest: (String) -> Unit,
    jbaProvider: JetBrainsAccountProvider,
    onCloseMenuRequest: () -> Unit,
    i18n: I18n,
    account: Account.JetBrainsAnonymous,
) {
    // Brings tr into scope for every label below, including the learn-more text.
    with(i18n) {
        // Holds both account buttons together, with 1.unit passed to the container; the
        // authenticating view's link row uses 2.5.unit instead.
        HorizontalZebra(1.unit) {
            Button(
                text = tr("Log in"),
                modifier = Modifier.testTag("JB_LOGIN_BUTTON"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        // The event names this button, a FOCUS action, mouse input and the main
                        // window. It is logged before login() is called.
                        item = FusEnums.MainMenuItems.JB_LOGIN_BUTTON
                        action = FusEnums.MainMenuActions.FOCUS
                        generator = FusEnums.UIGenerator.MOUSE
                        window = FusEnums.ReportedWindow.MAIN_WINDOW
                    }
                    jbaProvider.login()
                })

            // Logs the same event shape with only the item changed, then starts registration.
            // Neither this button nor Log in calls onCloseMenuRequest, unlike the learn-more link.
            Button(
                text = tr("Create account"),
                modifier = Modifier.testTag("JB_CREATE_ACCOUNT_BUTTON"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.JB_CREATE_ACCOUNT_BUTTON
                        action = FusEnums.MainMenuActions.FOCUS
                        generator = FusEnums.UIGenerator.MOUSE
                        window = FusEnums.ReportedWindow.MAIN_WINDOW
                    }
                    jbaProvider.register()
                })
        }
        // Draws the explanatory note in the palette's secondary text colour.
        WithContentColor(CrystalPalette.General.secondaryText) {
            learnMoreText(i18n, statisticsManager, account, onOpenUrlRequest, onCloseMenuRequest)
        }
    }
}

/**
 * Explanatory note whose marked segment opens a URL; onClick receives the url taken from the
 * tagged text.
 */
@Composable
private fun learnMoreText(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
) {
    with(i18n) {
        // The [url]…[/url] markers inside the translated string mark the clickable part, so
        // translations must keep them.
        TaggedText(
            text = tr("Use JetBrains Account to get access to your licenses and sync settings. [url]Learn more[/url]"),
            onClick = { url ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                    // On click, the order is: log the event, open the url, then close the menu.
                    item = FusEnums.MainMenuItems.JB_ACCOUNT_LEARN_MORE
                    action = FusEnums.MainMenuActions.FOCUS
                    generator = FusEnums.UIGenerator.MOUSE
                    window = FusEnums.ReportedWindow.MAIN_WINDOW
                }
                onOpenUrlRequest(url)
                onCloseMenuRequest()
            })
    }
}

// Menu content shown while a browser login is in progress.
@Composable
private fun ColumnScope.authenticatingAccountContent(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    onCloseMenuRequest: () -> Unit,
    accountManager: AccountManager,
) {
    // Shown while waiting for the browser login to finish.
    with(i18n) {
        // The loader wraps the waiting message.
        Loader {
            SecondaryText(
                text = tr("Awaiting login in browser…"),
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TEXT")
            )
        }
        HorizontalZebra(2.5.unit) {
            // Read here, during composition, because a CompositionLocal's current value can't be
            // read inside the onClick lambda.
            val highlightController = LocalHighlightController.current
            // Logs two events, one to the main-menu counter and one to the jetBrainsAccount
            // counter. It then asks for the TroubleshootLogin field to be highlighted before
            // opening Settings, so the request is already pending when that screen appears.
            // Finally it closes the menu.
            Link(
                text = tr("Troubleshoot…"),
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_TROUBLESHOOT_LINK"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT
                        action = FusEnums.MainMenuActions.TROUBLESHOOT
                        generator = FusEnums.UIGenerator.MOUSE
                        window = FusEnums.ReportedWindow.MAIN_WINDOW
                    }
                    statisticsManager.logger.log(
                        Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.TROUBLESHOOT,
                        FusEnums.UIGenerator.MOUSE
                    )
                    highlightController.request(FormFields.TroubleshootLogin)
                    navigator.navigate(
                        Screen.Settings(),
                    )
                    onCloseMenuRequest()
                }
            )
            // Logs a CANCEL_LOGIN event, stops the pending login on the jba account, then closes
            // the menu.
            Link(
                text = tr("Cancel"),
                modifier = Modifier.testTag("JB_AUTHENTICATING_ACCOUNT_CANCEL_LOGIN_LINK"),
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                        item = FusEnums.MainMenuItems.JB_AUTHENTICATING_ACCOUNT
                        action = FusEnums.MainMenuActions.CANCEL_LOGIN
                        generator = FusEnums.UIGenerator.MOUSE
                        window = FusEnums.ReportedWindow.MAIN_WINDOW
                    }
                    accountManager.jba.cancelLogin()
                    onCloseMenuRequest()
                })
        }
    }
}

/**
 * Shows an avatar built from the name, with the email as its tooltip, at the size the caller
 * gives.
 */
@Composable
private fun jetBrainsAccountAvatar(name: String, email: String, avatarSize: Dp) {
    Avatar(
        name = name,
        tooltip = email,
        size = avatarSize
    )
}

/**
 * Shows the account name; the JB_ACCOUNT_TEXT tag lets UI tests find it.
 */
@Composable
private fun jetBrainsAccountName(name: String) {
    Text(
        text = name,
        modifier = Modifier.testTag("JB_ACCOUNT_TEXT")
    )
}
