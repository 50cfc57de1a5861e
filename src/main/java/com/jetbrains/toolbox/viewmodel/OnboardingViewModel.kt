package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * The first-start pages: welcome with language and region, the user agreement, the proxy settings
 * and, on an organisation's machine, signing in to its server.
 */
interface OnboardingViewModel {
    val state: StateFlow<OnboardingViewState>
    val endUserAgreementViewModel: EndUserAgreementViewModel
    val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional
    fun showWelcomeScreen()
    fun showEndUserAgreement()
    fun showProxySettings()
    fun changeLanguage(language: UILanguage)
    fun changeRegion(region: UIRegion)

    /**
     * Checks again whether the organisation's server answers.
     */
    fun testIDEServicesConnection(machineConfig: TbeMachineConfig)
    fun signInToEnterprise()
    fun finishOnboarding()
}

enum class OnboardingViewScreenState { Welcome, EndUserAgreement, ProxySettings }

/**
 * [enterpriseConfig] is set on a machine that belongs to an organisation.
 */
data class OnboardingViewState(
    val screen: OnboardingViewScreenState,
    val enterpriseConfig: EnterpriseConfig?,
    val blockTbaWhenReLoginRequired: Boolean?,
    val supportedLanguages: List<UILanguage>,
    val language: UILanguage,
    val region: UIRegion,
)
