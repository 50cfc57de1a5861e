/*
 * Keeps the current page in a private flow and combines it with the settings, the organisation's
 * config and settings, and the region into one state. The show methods only switch the page. The
 * language and region changes are written to their managers, and the state picks them up through
 * the combined flows. Both ways out, signing in and finishing, first check and accept the user
 * agreement. Only then do they store that onboarding is done and call onNavigate, so a rejected
 * agreement leaves the user on the current page.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The first-start pages. Finishing (or signing in to the organisation) accepts the user agreement, stores that
 * onboarding is done and hands on to [onNavigate].
 */
class OnboardingViewModelImpl(
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val accountManager: AccountManager,
    isEnterpriseBlockedScreen: Boolean,
    private val urlHandler: UrlHandler,
    private val httpClient: HttpClient,
    private val coroutineScope: CoroutineScope,
    override val endUserAgreementViewModel: EndUserAgreementViewModel,
    override val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
    private val onNavigate: () -> Unit,
) : OnboardingViewModel {
    /**
     * Starts on the welcome page; only the three show methods change it.
     */
    private val screen = MutableStateFlow(OnboardingViewScreenState.Welcome)

    /**
     * blockTbaWhenReLoginRequired is null when the organisation's settings don't set it, so the
     * view can tell "unset" from false.
     */
    override val state: StateFlow<OnboardingViewState> = combineStates(
        screen,
        settingsManager.settings,
        enterpriseConfigManager.config,
        enterpriseToolboxSettingsProvider.settings,
        intellijPreferenceManager.region,
    ) { screen, settings, enterpriseConfig, enterpriseSettings, region ->
        OnboardingViewState(
            screen,
            enterpriseConfig,
            enterpriseSettings.blockTbaWhenReLoginRequired?.value,
            settings.supportedLanguages,
            settings.ui.language,
            region,
        )
    }

    override fun showWelcomeScreen() {
        screen.value = OnboardingViewScreenState.Welcome
    }

    override fun showEndUserAgreement() {
        screen.value = OnboardingViewScreenState.EndUserAgreement
    }

    override fun showProxySettings() {
        screen.value = OnboardingViewScreenState.ProxySettings
    }

    override fun changeLanguage(language: UILanguage) {
        // The new language reaches state through settingsManager.settings, not through screen.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
    }

    override fun changeRegion(region: UIRegion) {
        intellijPreferenceManager.updateRegion(region)
    }

    override fun testIDEServicesConnection(machineConfig: TbeMachineConfig) {
        coroutineScope.launch {
            // The GET to the server's URL runs inside the proxy view model's testConnection, so
            // that view model shows the outcome. The launch lets this call return at once.
            proxySettingsViewModel.testConnection { httpClient.get(machineConfig.tbeServerUrl) }
        }
    }

    override fun signInToEnterprise() {
        // Without an organisation config there is nothing to sign in to, so this falls back to the
        // plain finish, which still checks the agreement.
        val machineConfig = state.value.enterpriseConfig?.machineConfig ?: return finishOnboarding()
        // The agreement is checked before the login URL opens, so no browser opens while it is not
        // accepted.
        if (!acceptEua()) return
        // Onboarding finishes right after the URL is handed on; it does not wait for the login to
        // complete.
        urlHandler.openUrl(accountManager.enterprise.initiateLogin(machineConfig))
        finish()
    }

    override fun finishOnboarding() {
        if (acceptEua()) finish()
    }

    private fun acceptEua(): Boolean {
        // When validation fails, acceptEua is not called and callers skip finish.
        if (!endUserAgreementViewModel.validateEuaAccepted()) return false
        endUserAgreementViewModel.acceptEua()
        return true
    }

    // A finished onboarding also drops the organisation's blocked screen.
    private fun finish() {
        // The storage is updated before onNavigate, so whatever it shows next already sees
        // onboarding as finished.
        storageManager.update { it.copy(onboarding = Onboarding.finished) }
        onNavigate()
    }
}
