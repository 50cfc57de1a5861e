package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Lookups of providers and environments by id, now and as flows. */
object DevEnvironmentManagerExtensions {
    fun DevEnvironmentManager.findProvider(id: DevEnvironmentProviderId): DevEnvironmentProvider? =
        providers.value.firstOrNull { it.id == id }

    fun DevEnvironmentManager.findEnvironment(id: DevEnvironmentId): DevEnvironment? =
        findProvider(id.providerId)?.environments?.value?.firstOrNull { it.id == id }

    /** The provider, as it comes and goes; null while there is none with that id. */
    fun DevEnvironmentManager.providerState(id: DevEnvironmentProviderId): Flow<DevEnvironmentProvider?> =
        providers.map { list -> list.firstOrNull { it.id == id } }

    /** The environment, as it comes and goes; null while there is none with that id. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun DevEnvironmentManager.environmentState(id: DevEnvironmentId): Flow<DevEnvironment?> =
        providerState(id.providerId).flatMapLatest { provider ->
            provider?.environments?.map { envs -> envs.firstOrNull { it.id == id } } ?: flowOf(null)
        }
}
