package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandlerState
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Holds a restart of the program back while something a restart would break goes on: an IDE connected through the
 * program, a tool being updated. A requested restart runs once nothing blocks it.
 */
interface AppRestartInhibitor {
    val restartBlockedBy: StateFlow<Set<BlockOwner>>

    /** True from a [requestRestart] until the restart runs (or the request is cancelled). */
    val restartRequested: StateFlow<Boolean>

    fun preventRestart(owner: BlockOwner)

    fun enableRestart(owner: BlockOwner)

    /** Suspends until no owner blocks a restart, then runs [restart]. */
    suspend fun requestRestart(restart: suspend () -> Unit)

    sealed interface BlockOwner {
        data class ActiveConnection(val connection: ClientConnectionHandlerState) : BlockOwner
        data class UpdatingTool(val owner: ChannelId) : BlockOwner
    }
}

class AppRestartInhibitorImpl : AppRestartInhibitor {
    private val blockedBy = MutableStateFlow<Set<AppRestartInhibitor.BlockOwner>>(emptySet())
    private val requested = MutableStateFlow(false)

    override val restartBlockedBy: StateFlow<Set<AppRestartInhibitor.BlockOwner>> = blockedBy.asStateFlow()
    override val restartRequested: StateFlow<Boolean> = requested.asStateFlow()

    override fun preventRestart(owner: AppRestartInhibitor.BlockOwner) = blockedBy.update { it + owner }

    override fun enableRestart(owner: AppRestartInhibitor.BlockOwner) = blockedBy.update { it - owner }

    override suspend fun requestRestart(restart: suspend () -> Unit) {
        requested.value = true
        try {
            blockedBy.first { it.isEmpty() }
        } catch (e: CancellationException) {
            requested.value = false
            throw e
        }
        requested.value = false
        restart()
    }
}
