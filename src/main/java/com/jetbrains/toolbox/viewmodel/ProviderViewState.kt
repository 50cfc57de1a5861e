package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A provider's page: its environments, the new-environment form and the hints it offers.
 */
data class ProviderViewState(
    val id: DevEnvironmentProviderId,
    val providerName: String,
    val canCreateNewEnvironments: Boolean,
    val isProviderBusy: Boolean,
    val statusMessage: LocalizableString,
    val environments: List<RemoteEnvironmentViewState>,
    val noEnvironmentsContent: NoEnvironmentsContent,
    val newEnvironmentPage: UiPage,
    /** A form that takes the place of the new-environment page; null shows the page itself. */
    val newEnvironmentForm: GatewayUiPageViewModel?,
    val extraActions: StateFlow<List<ActionModel>>,
    val accountDropdownField: AccountDropdownField?,
    val backgroundColors: BackgroundColors,
    val islandColors: ThemeColor,
    val expandNewEnvironmentForm: Boolean,
    /** How long the form still shows busy after its action has returned. */
    val newEnvironmentFormBusyExtensionMs: Duration,
    val installedPluginViewState: InstalledPluginViewState?,
    val environmentHints: List<EnvironmentHintViewState>,
)

/**
 * One environment's card on its provider's page.
 */
data class RemoteEnvironmentViewState(
    val id: DevEnvironmentId,
    val providerId: DevEnvironmentProviderId,
    val environmentName: String,
    val icon: Image?,
    val environment: RemoteEnvironmentState,
    /** Emits null while the settings hide the traffic. */
    val transportStats: Flow<RemoteEnvironmentBandwidthUsageViewState?>,
    val agent: AgentState,
    val snapshot: EnvironmentDescription,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val secondaryInformation: String?,
    val warning: LowResourceWarning?,
    val islandColors: ThemeColor,
)

/**
 * What a provider's page shows while it has no environments.
 */
data class NoEnvironmentsContent(val icon: Icon?, val description: LocalizableString) {
    data class Icon(val image: Image, val size: IconSize)

    data class IconSize(val width: Int, val height: Int) {
        companion object {
            val default = IconSize(width = 128, height = 128)
        }
    }
}

/**
 * The traffic of an environment's connection: the bytes so far and the bytes a second since the
 * last sample.
 */
data class RemoteEnvironmentBandwidthUsageViewState(
    val bytesReceived: Long,
    val bytesSent: Long,
    val receivedPerSecond: Long,
    val sentPerSecond: Long,
)
