package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import kotlinx.coroutines.flow.map

import org.jetbrains.crystal.decorations.LocalHighlightController

/**
 * Builds the main menu callbacks from composition locals and current account, config and refresh
 * state. It returns the same instance across recompositions until one of those inputs changes.
 */
@Composable
fun rememberStandardMainMenuCallbacks(
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel
): MainMenuCallbacks {
    // These locals resolve at this call site, so the nearest providers above it decide which
    // managers the callbacks use.
    val accountManager = LocalAccountManager.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val applicationsRefresher = LocalApplicationsRefresher.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val highlightController = LocalHighlightController.current
    val uriHandler = LocalUriHandler.current

    val activeAccount = accountManager.getActiveAccount()
    val activeEnterpriseAccount by accountManager.getEnterprise().activeAccount.collectAsState()
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    // Notify only when there is no valid enterprise account while the config overrides authentication
    val overriddenAuthNotification =
        ((activeEnterpriseAccount == null || activeEnterpriseAccount?.expired == true) && enterpriseConfig.isOverriddenAuth())
    // This reads false until the refresher's status flow emits, so the menu starts out showing no
    // update check in progress.
    val isCheckingForUpdate by applicationsRefresher.status.map { it is ApplicationsRefreshStatus.Refreshing }
        .collectAsState(false)

    // Every value the callbacks capture is listed as a key, so a change in any of them builds a
    // fresh instance instead of keeping stale values.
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
