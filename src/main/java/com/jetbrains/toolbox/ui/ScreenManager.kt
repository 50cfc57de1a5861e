/*
 * Decides which screen the UI shows. Unfinished onboarding and an unaccepted end-user agreement
 * override everything. After those gates, an explicitly requested screen wins, then one built from
 * the current global modal state, and Main is the fallback. Each modal state maps to a blocking
 * screen, and resetBlockingScreen leaves such a screen once the state is Normal again. Screen
 * categories come from providers tried in list order and are cached per screen.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ScreenCategory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider

/**
 * ScreenManager is the layer used to determine the initial screen and the blocking screen.
 */
class ScreenManager(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val storageManager: StorageManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val screenCategories: List<ScreenCategoryProvider>,
) {
    /**
     * Only non-null results are stored, so a screen that no provider recognizes is looked up again
     * on every call.
     */
    private val cachedScreenCategories = mutableMapOf<Screen, ScreenCategory>()

    fun resolveScreenCategory(screen: Screen): ScreenCategory? {
        // The first provider that returns non-null wins, so the order of screenCategories sets
        // priority.
        return cachedScreenCategories[screen] ?: screenCategories.firstNotNullOfOrNull {
            it.resolve(screen)
        }?.also {
            cachedScreenCategories[screen] = it
        }
    }

    fun initialScreen(initialScreen: Screen?): Screen =
        initialScreenOrNull(initialScreen) ?: Screen.Main

    /**
     * Returns null only when both gates pass, no screen is requested and the modal state is
     * Normal.
     */
    fun initialScreenOrNull(initialScreen: Screen?): Screen? = when {
        // Check order matters: onboarding beats the agreement, which beats the requested screen.
        !storageManager.storage.value.onboarding.isTechnicalOnboardingFinished -> {
            Screen.Onboarding(storageManager.storage.value.onboarding.isEnterpriseBlockedScreen)
        }
        !endUserAgreementManager.accepted -> Screen.EndUserAgreement
        else -> initialScreen ?: toModalScreenOrNull(uiGlobalStateManager.state.value)
    }

    fun toScreen(state: UIModalState): Screen = toModalScreenOrNull(state) ?: Screen.Main

    /**
     * Pops the current screen from the navigation stack when it is a blocking screen
     * and no modal state is active anymore.
     */
    fun resetBlockingScreen(navigator: Navigator) {
        // Both conditions are required: a non-blocking screen is never popped, and a blocking
        // screen stays while its modal state lasts.
        if (uiGlobalStateManager.state.value is UIModalState.Normal && navigator.current.value.isBlockingScreen()) {
            navigator.back(force = true)
        }
    }

    /**
     * Lists the same five screen types that toModalScreenOrNull builds.
     */
    private fun Screen.isBlockingScreen(): Boolean {
        return this is Screen.ProposeEnterpriseConfig
                || this is Screen.ProposeInstall
                || this is Screen.LicenseAgreement
                || this is Screen.ModalAction
                || this is Screen.UnhandledError
    }

    private fun toModalScreenOrNull(state: UIModalState): Screen? = when (state) {
        is UIModalState.FeedjetItem -> Screen.ProposeInstall(
            state.toolBuild,
            state.feedjetBuilds,
            state.channelId,
        )
        is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(
            state.configUrl,
            state.cwmConnectionAfterJoin,
        )
        is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(
            state.licenseAgreement,
            state.toolName,
        )
        is UIModalState.Progress -> Screen.ModalAction(state.message)
        is UIModalState.UnhandledError -> Screen.UnhandledError(state.error)
        // Null here lets initialScreen and toScreen fall back to Main.
        UIModalState.Normal -> null
    }
}
