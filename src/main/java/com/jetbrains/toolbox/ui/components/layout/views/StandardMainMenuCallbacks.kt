/*
 * Supplies the main menu's callbacks, mostly by turning menu clicks into navigation, opened URIs,
 * login calls and statistics events. The composable at the bottom reads its services from
 * composition locals and collects the enterprise account, the enterprise config and the refresh
 * status as Compose state. It then derives two flags from these and remembers one callbacks object
 * keyed on every input. The object stores those flags as values fixed at construction. They stay
 * current only because the object is rebuilt whenever a key changes.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.decorations.HighlightController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.decorations.LocalHighlightController

/**
 * Standard implementation of [MainMenuCallbacks] that contains real logic.
 */
internal class StandardMainMenuCallbacks(
    override val selfUpdateViewModel: SelfUpdateViewModel,
    override val mainMenuViewModel: MainMenuViewModel,
    override val activeAccount: Account,
    override val overriddenAuthNotification: Boolean,
    private val checkingForUpdate: Boolean,
    private val accountManager: AccountManager,
    private val navigator: Navigator,
    private val settingsManager: SettingsManager,
    override val statisticsManager: StatisticsManager,
    private val highlightController: HighlightController,
    private val uriHandler: UriHandler
) : MainMenuCallbacks {

    /**
     * Returns the flag captured at construction. A new value appears only when
     * rememberStandardMainMenuCallbacks builds a new instance after the refresh status changes.
     */
    override fun isCheckingForUpdate(): Boolean = checkingForUpdate

    override fun onOpenAccount() {
        // The current settings value must be a SelfSettings for this cast to succeed; the flag
        // chooses between the two account screens below.
        val isRhizomeJbaEnabled = (settingsManager.settings.value as SelfSettings).internal.enableLicenseUI
        // When enabled, this branch goes straight to the Rhizome-backed screen, with no statistics
        // event and no highlight. Otherwise it logs a mouse-driven settings open, highlights the
        // account form field and opens the Account tab.
        if (isRhizomeJbaEnabled) {
            navigator.navigate(Screen.RhizomeBacked("jba-screen"))
        } else {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
            highlightController.request(FormFields.Account)
            navigator.navigate(Screen.Settings(SettingsTabs.Account))
        }
    }

    override fun onOpenSettings() {
        // This is the same selfSettings OPEN/MOUSE event that onOpenAccount and onOpenHelp log, so
        // these entry points share one counter.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
        }
        // Settings opens with no tab argument, so the screen's default tab applies.
        navigator.navigate(Screen.Settings())
    }

    override fun onOpenHelp() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
        }
        // Help is the About tab of settings rather than a separate screen.
        navigator.navigate(Screen.Settings(SettingsTabs.About))
    }

    override fun onJbaLogIn() {
        // The login URI comes from the JetBrains Account manager and is handed to the platform URI
        // handler.
        uriHandler.openUri(accountManager.jba.initiateLogin())
    }

    override fun onJbaSignUp() {
        uriHandler.openUri(accountManager.jba.initiateSignup())
    }

    override fun onJbaCancelLogin() {
        // Only cancels the pending login; there is no navigation or logging.
        accountManager.jba.cancelLogin()
    }

    override fun onJbaTroubleshoot() {
        // Troubleshooting reuses the Account tab, with the TroubleshootLogin field highlighted
        // instead of the account field.
        highlightController.request(FormFields.TroubleshootLogin)
        navigator.navigate(Screen.Settings(SettingsTabs.Account))
    }

    override fun onOpenJbaUserGuide(url: String) {
        uriHandler.openUri(url)
    }

    override fun onOpenEnterpriseUrl(url: String) {
        uriHandler.openUri(url)
    }

    override fun onOpenWhatsNewInApp() {
        navigator.navigate(Screen.WhatsNewInApp)
    }
}

/**
 * Must run inside a composition that provides every composition local read below.
 */
@Composable
fun rememberStandardMainMenuCallbacks(
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel
): MainMenuCallbacks {
    val accountManager = LocalAccountManager.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val highlightController = LocalHighlightController.current
    val uriHandler = LocalUriHandler.current

    val activeAccount = accountManager.getActiveAccount()
    // Collected as state, so a change in the enterprise account or config recomposes this function
    // and can change the derived notification flag.
    val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    // Notify only when there is no valid enterprise account while the config overrides authentication
    val overriddenAuthNotification =
        ((activeEnterpriseAccount == null || activeEnterpriseAccount?.expired == true) && enterpriseConfig.isOverriddenAuth())
    // The refresher status is mapped to a boolean, for example Refreshing to true and anything
    // else to false. It starts as false before the first emission.
    val isCheckingForUpdate by applicationsRefresher.status.map { it is ApplicationsRefreshStatus.Refreshing }
        .collectAsState(false)

    // Keyed on every constructor input, so the same instance survives recompositions until a key
    // changes. For example, when isCheckingForUpdate goes from false to true, a new object is
    // built carrying true.
    return remember(
        selfUpdateViewModel,
        mainMenuViewModel,
        activeAccount,
        overriddenAuthNotification,
        isCheckingForUpdate,
        accountManager,
        navigator,
        settingsManager,
        statisticsManager,
        highlightController,
        uriHandler
    ) {
        // Arguments follow the constructor's parameter order.
        StandardMainMenuCallbacks(
            selfUpdateViewModel,
            mainMenuViewModel,
            activeAccount,
            overriddenAuthNotification,
            isCheckingForUpdate,
            accountManager,
            navigator,
            settingsManager,
            statisticsManager,
            highlightController,
            uriHandler
        )
    }
}
