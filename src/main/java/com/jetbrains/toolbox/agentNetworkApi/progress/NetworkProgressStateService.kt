/*
 * Lets the client follow and steer one progress on the agent, named by its NetworkProgressId.
 * getState and getValue stream its state and its done fraction, while cancel and hide act on it.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface NetworkProgressStateService {
    fun getState(id: NetworkProgressId): Flow<NetworkProgressState>
    /** The done fraction, 0 to 1. */
    fun getValue(id: NetworkProgressId): Flow<Float>
    /**
     * The reason is optional and defaults to null.
     */
    suspend fun cancel(id: NetworkProgressId, reason: LocalizableStringDto? = null)
    suspend fun hide(id: NetworkProgressId)
}
