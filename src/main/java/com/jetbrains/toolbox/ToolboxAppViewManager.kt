/*
 * Declares the factory for the program's own screens. Most of these view models are built from no
 * arguments. Onboarding, settings and the enterprise join screen are built in a scope the caller
 * passes in, and onboarding and the main tabs also take a callback when they are created.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The view models of the program's own screens: onboarding, settings, self-update, main menu and the dialogs.
 */
interface ToolboxAppViewManager {
    /**
     * Built in the caller's scope; the blocked-screen flag and the navigation callback are passed
     * once, at creation.
     */
    fun onboarding(scope: CoroutineScope, shouldShowBlockedScreen: Boolean, onNavigate: () -> Unit): OnboardingViewModel
    fun endUserAgreement(): EndUserAgreementViewModel
    fun selfUpdateViewModel(): SelfUpdateViewModel
    fun mainMenuViewModel(): MainMenuViewModel
    fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel
    fun jbAccountViewModel(): JBAccountViewModel
    fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel
    fun frontendToolsCleanup(): FrontendToolCleanupViewModel
    fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel
    fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel
    /**
     * The config URL and the join flag match what a UIModalState.CandidateEnterpriseConfig
     * carries; the view model lives in the caller's UI scope.
     */
    fun joinEnterprise(configURL: String, cwmConnectionAfter: Boolean, uiCoroutineScope: CoroutineScope): JoinEnterpriseViewModel
    /**
     * The callback given here is how tab changes reach the caller.
     */
    fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel
}
