/*
 * Renders the onboarding flow as a Compose screen. The renderer gets an onboarding view model from
 * the app view manager and observes its state. It switches between a welcome page, the agreement
 * text and proxy settings. Both welcome variants share one layout, which is filled with an
 * agreement and statistics section, a primary button and language and region pickers. When the
 * view model calls onNavigate, the navigator moves twice: first to the screen for the normal modal
 * state, then to the screen for the current global state.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.AllowStatsCheckbox
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.ui.views.EndUserAgreementView

/**
 * Renderer for Screen.Onboarding. It needs the view manager to build the view model, and the
 * screen manager and global state to pick where navigation goes after onboarding.
 */
class OnboardingView(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val uiGlobalStateManager: UIGlobalState,
) : UiRenderer<Screen.Onboarding> {
    @Composable
    override fun render(data: Screen.Onboarding) {
        val navigator = localNavigator.current
        // The computation scope and the onNavigate lambda are remembered, and the lambda is keyed
        // on navigator and this. Recompositions therefore pass the same callback instance unless
        // the navigator or renderer changes.
        val vm = toolboxAppViewManager.onboarding(
            scope = rememberComputationScope(),
            shouldShowBlockedScreen = data.isEnterpriseBlockedScreen,
            onNavigate = remember(navigator, this) {
                {
                    // Reset to the normal modal state first, then go to the current global state's screen
                    navigator.navigate(
                        screenManager.toScreen(UIModalState.Normal),
                        true,
                    )
                    // The global state is read when the callback runs, not when it is composed, so
                    // navigation follows the state current at that moment.
                    navigator.navigate(
                        screenManager.toScreen(uiGlobalStateManager.state.value),
                        true,
                    )
                }
            }
        )
        View(data) {
            // The state is collected inside View, so every state change recomposes this block and
            // can switch the shown page.
            val state by vm.state.collectAsState()

            when (state.screen) {
                OnboardingViewScreenState.Welcome -> {
                    val isAdminLevel = state.enterpriseConfig?.isAdminLevel
                    val machineConfig = state.enterpriseConfig?.machineConfig
                    // Both flags are nullable, so a null flag counts as false. Examples: with
                    // machineConfig present and isAdminLevel true, the IDE Services page is shown.
                    // With machineConfig present, isAdminLevel false and
                    // blockTbaWhenReLoginRequired true, it is shown too. With no enterpriseConfig,
                    // machineConfig is null and the plain welcome page is shown.
                    if (machineConfig != null && (isAdminLevel == true || state.blockTbaWhenReLoginRequired == true)) {
                        IdeServicesOnboardingView(vm, machineConfig)
                    } else {
                        WelcomeOnboardingView(vm)
                    }
                }
                OnboardingViewScreenState.EndUserAgreement -> {
                    // The agreement text is requested each time this branch recomposes.
                    val eulaText = vm.endUserAgreementViewModel.getEuaText()
                    EndUserAgreementView(
                        eulaText,
                        remember(vm) { { vm.showWelcomeScreen() } },
                    )
                }
                OnboardingViewScreenState.ProxySettings -> {
                    val proxyVm = vm.proxySettingsViewModel
                    ProxySettingsView(
                        proxyVm,
                        remember(vm) { { _: FusEnums.UIGenerator -> vm.showWelcomeScreen() } },
                    )
                }
            }
        }
    }
}

/**
 * This is the same layout as the IDE Services variant, with the welcome graphic and headline as
 * its banner. Here Start finishes onboarding directly.
 */
@Composable
private fun ViewScope.WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    OnboardingLayout(
        content = { WelcomeAnimation() },
        uaSection = { UASection(onboardingViewModel) },
        primaryButton = {
            Button(localI18n.current.tr("Start"), primary = true) {
                // Start ends onboarding at once. Any navigation after it goes through the
                // onNavigate callback given to the view model.
                onboardingViewModel.finishOnboarding()
            }
        },
        languageAndRegion = { LanguageAndRegion(onboardingViewModel) }
    )
}

/**
 * Enterprise variant of the welcome page. Its banner is the machine configuration with actions to
 * test the IDE Services connection and to open proxy settings. Its primary button signs in to the
 * enterprise instead of finishing onboarding.
 */
@Composable
private fun ViewScope.IdeServicesOnboardingView(
    onboardingViewModel: OnboardingViewModel,
    machineConfig: TbeMachineConfig
) {
    OnboardingLayout(
        content = {
            EnterpriseConfig(
                machineConfig,
                onboardingViewModel.proxySettingsViewModel,
                { onboardingViewModel.testIDEServicesConnection(machineConfig) },
                { onboardingViewModel.showProxySettings() },
            )
        },
        uaSection = { UASection(onboardingViewModel) },
        primaryButton = {
            Button(localI18n.current.tr("Log In"), primary = true) {
                onboardingViewModel.signInToEnterprise()
            }
        },
        languageAndRegion = { LanguageAndRegion(onboardingViewModel) }
    )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
    val endUserAgreementViewModel = onboardingViewModel.endUserAgreementViewModel
    // The agreement view model's state is collected here so the statistics checkbox always
    // reflects the stored choice.
    val endUserAgreementState by endUserAgreementViewModel.state.collectAsState()

    SpacedColumn(spacing = getUnit(1.5)) {
        // The checkbox also gets a way to open the full agreement text, which switches the
        // onboarding screen to EndUserAgreement.
        UserAgreementCheckbox(endUserAgreementViewModel, onboardingViewModel::showEndUserAgreement)

        // Toggling the checkbox writes the choice back to the agreement view model, which then
        // updates the collected state.
        AllowStatsCheckbox(endUserAgreementState.statisticsReportingAllowed) { isSelected ->
            endUserAgreementViewModel.setStatisticsReportingAllowed(isSelected)
        }
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
    // Each selection logs a usage event before the change is applied to the view model.
    val statisticsManager = localStatisticsManager.current
    val state by onboardingViewModel.state.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(getUnit(1.5), Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LanguageSelect(
            languages = state.supportedLanguages,
            selectedLanguage = state.language,
            onLanguageSelect = { selectedLanguage ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusEnums.UIAction.CHANGE_LANGUAGE
                    generator = FusEnums.UIGenerator.MOUSE
                    language = selectedLanguage.toString()
                }
                onboardingViewModel.changeLanguage(selectedLanguage)
            }
        ) { OnboardingLanguageSelected(it!!) }
        RegionSelect(
            selectedRegion = state.region,
            onRegionChange = { selectedRegion ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.onboarding) {
                    action = FusEnums.UIAction.CHANGE_REGION
                    generator = FusEnums.UIGenerator.MOUSE
                    region = selectedRegion
                }
                onboardingViewModel.changeRegion(selectedRegion)
            }
        ) { OnboardingRegionSelected(it) }
    }
}

@Composable
private fun OnboardingLanguageSelected(language: UILanguage) {
    // Width is capped at 16 units, and long language titles are cut with an ellipsis on one line.
    Row(
        modifier = Modifier.widthIn(max = getUnit(16)),
        horizontalArrangement = Arrangement.spacedBy(getUnit(0.5)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(GenericImageKeys.Global, size = getUnit(2), tint = CrystalPalette.General.secondaryIcon.current)
        SecondaryText(text = language.title.localize(localI18n.current), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
private fun OnboardingRegionSelected(region: UIRegion) {
    val i18n = localI18n.current
    // NOT_SPECIFIED shows the generic "Region" label instead of a region title, so the picker
    // never displays an empty choice.
    val text = if (region == UIRegion.NOT_SPECIFIED) i18n.tr("Region") else region.title.localize(i18n)
    SecondaryText(
        modifier = Modifier.widthIn(max = getUnit(16)),
        text = text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
