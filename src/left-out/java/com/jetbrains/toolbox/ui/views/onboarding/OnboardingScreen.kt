/*
 * Renders the onboarding flow in Compose from the state flow of an OnboardingViewModel.
 * OnboardingScreen reads that state and shows one of three screens: welcome, end-user agreement or
 * proxy settings. The last two get a callback that returns to the welcome screen. The welcome
 * screen comes in two variants. Both fill the same OnboardingLayout slots with the agreement
 * checkboxes and a language/region row, but they differ in the top slot and the primary button.
 * Language and region choices are logged to the statistics logger first and then passed to the
 * view model.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.views.EnterpriseConfig
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ViewScope.OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
    // collectAsState subscribes to the flow, so each new state emission recomposes this function
    // and may switch the screen.
    val state by onboardingViewModel.state.collectAsState()
    when (state.screen) {
        OnboardingViewScreenState.Welcome -> {
            val enterpriseConfig = state.enterpriseConfig
            val isAdmin = enterpriseConfig?.isAdminLevel
            val machineConfig = enterpriseConfig?.machineConfig
            // The comparisons use == true, so a null flag counts as false. For example, a present
            // machineConfig with isAdminLevel null and blockTbaWhenReLoginRequired false falls
            // through to the plain welcome view. Without a machineConfig, the enterprise view is
            // never shown, whatever the flags are.
            if (machineConfig != null && (isAdmin == true || state.blockTbaWhenReLoginRequired == true)) {
                IdeServicesOnboardingView(onboardingViewModel, machineConfig)
            } else {
                WelcomeOnboardingView(onboardingViewModel)
            }
        }

        OnboardingViewScreenState.EndUserAgreement -> {
            val euaText = onboardingViewModel.endUserAgreementViewModel.euaText
            // remember keyed on the view model keeps the same back-callback instance across
            // recompositions. A new lambda is made only when a different view model is passed.
            EndUserAgreementView(
                euaText,
                remember(onboardingViewModel) { { onboardingViewModel.showWelcomeScreen() } }
            )
        }

        OnboardingViewScreenState.ProxySettings -> {
            val proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel
            ProxySettingsView(
                proxySettingsViewModel,
                remember(onboardingViewModel) { { onboardingViewModel.showWelcomeScreen() } }
            )
        }
    }
}

@Composable
private fun ViewScope.WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    // The four slots are passed by position. The first slot is left empty here, while the
    // enterprise variant fills it with its configuration panel.
    OnboardingLayout(
        {},
        {
            UASection(onboardingViewModel)
        },
        {
            val i18n = LocalI18n.current
            Button(i18n.tr("Start")) { onboardingViewModel.finishOnboarding() }
        },
        {
            LanguageAndRegion(onboardingViewModel)
        },
    )
}

@Composable
private fun ViewScope.IdeServicesOnboardingView(
    onboardingViewModel: OnboardingViewModel,
    machineConfig: TbeMachineConfig,
) {
    OnboardingLayout(
        {
            val proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel
            // The first callback tests the connection against this same machineConfig. The second
            // only changes the view model's screen, which brings up ProxySettings through
            // OnboardingScreen.
            EnterpriseConfig(
                machineConfig,
                proxySettingsViewModel,
                { onboardingViewModel.testIDEServicesConnection(machineConfig) },
                { onboardingViewModel.showProxySettings() },
            )
        },
        {
            UASection(onboardingViewModel)
        },
        {
            val i18n = LocalI18n.current
            // Unlike the plain welcome button, which calls finishOnboarding, this button starts an
            // enterprise sign-in.
            Button(i18n.tr("Log In")) { onboardingViewModel.signInToEnterprise() }
        },
        {
            LanguageAndRegion(onboardingViewModel)
        },
    )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The remembered method reference opens the agreement screen. Its identity stays stable
        // for as long as the view model is the same.
        UserAgreementCheckbox(
            onboardingViewModel.endUserAgreementViewModel,
            remember(onboardingViewModel) { onboardingViewModel::showEndUserAgreement },
        )
        Spacer(Modifier.height(1.5.unit))
        AllowStatsCheckbox(
            onboardingViewModel.endUserAgreementViewModel
        )
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    // This function collects the state itself rather than taking it as a parameter, so the row
    // recomposes on its own emissions.
    val state by onboardingViewModel.state.collectAsState()
    // spacedBy with Alignment.End packs both selectors against the right edge with a 1.5-unit gap
    // between them.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        run {
            val uiLanguages = state.supportedLanguages
            val language = state.language
            // The trailing lambda draws the current value inside the selector using
            // OnboardingLanguageSelected.
            LanguageSelect(
                uiLanguages,
                language,
                remember(statisticsManager, onboardingViewModel) {
                    {
                        val uiLanguage = it
                        // A language change is logged under the selfSettings counter as a string,
                        // while a region change goes under the onboarding counter. In both cases,
                        // logging happens before the view model is updated.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                            setAction(FusEnums.UIAction.CHANGE_LANGUAGE)
                            setGenerator(FusEnums.UIGenerator.MOUSE)
                            setLanguage(uiLanguage.toString())
                        }
                        onboardingViewModel.changeLanguage(uiLanguage)
                    }
                },
            ) { OnboardingLanguageSelected(it) }
        }
        run {
            val region = state.region
            // The trailing lambda draws the current region using OnboardingRegionSelected.
            RegionSelect(
                region,
                remember(statisticsManager, onboardingViewModel) {
                    {
                        val onboardingRegion = it
                        statisticsManager.logger.logVararg(Fus.Counters.UI.onboarding) {
                            setAction(FusEnums.UIAction.CHANGE_REGION)
                            setGenerator(FusEnums.UIGenerator.MOUSE)
                            setRegion(onboardingRegion)
                        }
                        onboardingViewModel.changeRegion(onboardingRegion)
                    }
                },
            ) { OnboardingRegionSelected(it) }
        }
    }
}

@Composable
internal fun OnboardingLanguageSelected(language: UILanguage) {
    // The width is capped at 16 units, so a long language title is cut to one ellipsized line
    // beside the icon instead of widening the row.
    Row(
        modifier = Modifier.widthIn(max = 16.unit),
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            GenericImageKeys.global,
            null,
            2.unit,
            null,
            CrystalPalette.General.secondaryIcon.current
        )
        SecondaryText(text = language.title, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
internal fun OnboardingRegionSelected(region: UIRegion) {
    val i18n = LocalI18n.current
    SecondaryText(
        if (region == UIRegion.NOT_SPECIFIED) i18n.tr("Region") else region.title.localize(i18n),
        modifier = Modifier.widthIn(max = 16.unit),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
