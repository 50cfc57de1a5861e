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

class OnboardingView(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val uiGlobalStateManager: UIGlobalState,
) : UiRenderer<Screen.Onboarding> {
    @Composable
    override fun render(data: Screen.Onboarding) {
        val navigator = localNavigator.current
        // The onNavigate lambda is remembered against the navigator and this view, so
        // recompositions reuse it and it is rebuilt only when either of them changes.
        val vm = toolboxAppViewManager.onboarding(
            scope = rememberComputationScope(),
            shouldShowBlockedScreen = data.isEnterpriseBlockedScreen(),
            onNavigate = remember(navigator, this) {
                {
                    // Reset to the normal modal state first, then go to the current global state's screen
                    navigator.navigate(
                        screenManager.toScreen(UIModalState.Normal),
                        true,
                    )
                    // The global state is read when navigation fires, not when the lambda is
                    // built, so it targets whatever screen is current at that moment.
                    navigator.navigate(
                        screenManager.toScreen(uiGlobalStateManager.state.value),
                        true,
                    )
                }
            }
        )
        View(data) {
            val state by vm.state.collectAsState()

            when (state.screen) {
                OnboardingViewScreenState.Welcome -> {
                    val isAdminLevel = state.enterpriseConfig?.isAdminLevel
                    val machineConfig = state.enterpriseConfig?.machineConfig
                    // The IDE Services welcome needs a machine config plus either admin level or
                    // the re-login block flag. A null enterprise config or a null flag falls
                    // through to the standard welcome.
                    if (machineConfig != null && (isAdminLevel == true || state.blockTbaWhenReLoginRequired == true)) {
                        IdeServicesOnboardingView(this, vm, machineConfig)
                    } else {
                        WelcomeOnboardingView(this, vm)
                    }
                }
                OnboardingViewScreenState.EndUserAgreement -> {
                    val eulaText = vm.endUserAgreementViewModel.getEuaText()
                    // Leaving this screen always returns to Welcome. The callback is remembered
                    // per vm, so it stays stable across recompositions.
                    EndUserAgreementView(
                        this,
                        eulaText,
                        remember(vm) { { vm.showWelcomeScreen() } },
                    )
                }
                OnboardingViewScreenState.ProxySettings -> {
                    val proxyVm = vm.proxySettingsViewModel
                    ProxySettingsView(
                        this,
                        proxyVm,
                        remember(vm) { { vm.showWelcomeScreen() } },
                    )
                }
            }
        }
    }
}
