package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One remote environment as its pages and its troubleshooting show it.
 */
interface DevEnvironmentViewModel {
    val state: StateFlow<DevEnvironmentSnapshot>

    /** Facts the provider tells about the environment, such as its connection string; null when it tells none. */
    val additionalInformation: Map<LocalizableString, String>?

    suspend fun getFeatures(): List<DevEnvironmentFeature>

    /** Runs the environment's Reconnect; does nothing while it offers none. */
    fun reconnect() {}
}

/**
 * An environment asked for by id whose provider or environment is gone: it shows as unreachable,
 * with a description that names it, and offers nothing.
 */
@Suppress("UNUSED_PARAMETER")
class UnknownDevEnvironmentViewModel(devEnvironmentId: DevEnvironmentId, i18n: I18n) : DevEnvironmentViewModel {
    override val state: StateFlow<DevEnvironmentSnapshot> = MutableStateFlow(
        DevEnvironmentSnapshot(
            StandardRemoteEnvironmentState.Unreachable,
            StandardAgentState.NoAgent,
            EnvironmentDescription.General(trl("Environment {{id}} is not available", "id" to devEnvironmentId.environmentId)),
            devEnvironmentId.environmentId,
            null,
        )
    ).asStateFlow()

    override val additionalInformation: Map<LocalizableString, String>? = null

    override suspend fun getFeatures(): List<DevEnvironmentFeature> = emptyList()
}
