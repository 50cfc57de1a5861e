package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tab the main window opens on when none was stored or the stored one broke. */
val DEFAULT_MAIN_PAGE_TAB: Tab = Tab.Tools

@Serializable
enum class Tab { Tools, Projects }

/** Progress through the first-start screens. */
@Serializable
data class Onboarding(
    @SerialName("technical_onboarding_finished") val isTechnicalOnboardingFinished: Boolean = false,
    @SerialName("enterprise_blocked_screen") val isEnterpriseBlockedScreen: Boolean = false,
) {
    @JvmName("technicalOnboardingFinished") fun isTechnicalOnboardingFinished(): Boolean = isTechnicalOnboardingFinished

    companion object {
        val empty: Onboarding = Onboarding()
        val finished: Onboarding = Onboarding(isTechnicalOnboardingFinished = true)
    }
}

/** Steps of the informational callouts shown once each. */
@Serializable
enum class InformationalOnboardingSteps { AvailableTools, FirstIDEInstalled, ProjectsDetected, SpaceConnected }

/**
 * What the program remembers between starts that the user does not set: window choices, what was shown, onboarding.
 * Kept in `.storage.json` beside the settings.
 */
@Serializable
data class Storage(
    val onboarding: Onboarding = Onboarding.empty,
    @SerialName("main_page_tab") val mainPageTab: Tab = DEFAULT_MAIN_PAGE_TAB,
    @SerialName("display_available_tools") val displayAvailableTools: Boolean = true,
    @SerialName("display_available_subscriptions") val displayAvailableSubscriptions: Boolean = true,
    @SerialName("display_available_services") val displayAvailableServices: Boolean = true,
    @SerialName("display_project_lists") val displayProjectLists: Map<String, Boolean> = emptyMap(),
    @SerialName("expanded_list_sections") val expandedListSections: Map<String, Boolean> = emptyMap(),
    @SerialName("tool_freshness") val toolFreshness: Map<ToolId, FreshnessPeriod> = emptyMap(),
    @SerialName("last_started_build") val lastStartedBuildNumber: BuildNumber? = null,
    @SerialName("last_shown_whats_new_build") val lastShownWhatsNewBuildNumber: BuildNumber? = null,
    @SerialName("skip_update_preview_feed_until") val skipUpdatePreviewFeedUntil: Long = 0,
    @SerialName("last_refresh_time") val lastRefreshTime: Long = 0,
    @SerialName("preferred_keychain") val preferredKeychain: String? = null,
    @SerialName("added_service_name_to_account_tokens") val addedServiceNameToAccountTokens: Boolean = false,
    @SerialName("datalore_connected") val dataloreConnected: Boolean = false,
    @SerialName("shown_onboarding_steps") val shownOnboardingSteps: Set<InformationalOnboardingSteps> = emptySet(),
    @SerialName("accepted_license_agreement_hashes") val acceptedLicenseAgreementHashes: Set<String> = emptySet(),
) {
    val selectedMainPageTab: Tab get() = mainPageTab

    /** Named as the test access sets it: the whole onboarding state. */
    fun copy(onboardingStep: Onboarding): Storage = copy(onboarding = onboardingStep)
}
