package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.VerticalZebra

private val ProfileImageSize = 4.unit

@Composable
private fun RowScope.accountLayoutContent(
    profileImage: @Composable (Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
) {
    // With 0.25 units above and below, a 4-unit image gives a 4.5-unit-tall box.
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
 * Logs the guide click under the main-menu counter, then opens the guide URL localized with i18n
 * and closes the menu.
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

@Composable
private fun RowScope.jetBrainsAnonymousAccountMenuItemRow(
    statisticsManager: StatisticsManager,
    onOpenUrlRequest: (String, ) -> Unit,
    jbaProvider: JetBrainsAccountProvider,
    onCloseMenuRequest: () -> Unit,
    i18n: I18n,
) {
    // Keyed on the four values the click handler reads, so the same lambda survives recomposition
    // and is rebuilt only when one of them changes. i18n is left out because the handler never
    // uses it.
    val onLoginButtonClick: () -> Unit = remember(statisticsManager, onOpenUrlRequest, jbaProvider, onCloseMenuRequest) {
        {
            // Each click logs two events: one under the main-menu counter with item, action,
            // generator and window, and one under the account counter.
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
            // The login URL is requested from the provider at click time, after both events are
            // logged. The menu closes only after the open request is issued.
            onOpenUrlRequest(jbaProvider.initiateLogin())
            onCloseMenuRequest()
        }
    }

    Button(
        onClick = onLoginButtonClick, modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_LOG_IN_BUTTON"), isPrimary = true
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
            // Same order as login: log first, then open the signup URL, then close the menu.
            onOpenUrlRequest(jbaProvider.initiateSignup())
            onCloseMenuRequest()
        }
    }

    Button(
        onSignUpButtonClick, modifier = Modifier.testTag("JB_ANONYMOUS_ACCOUNT_SIGN_UP_BUTTON"), isSecondary = true
    ) {
        withExternalLinkIcon { modifier ->
            Text(i18n.tr("Create an Account"), modifier = modifier)
        }
    }
}
