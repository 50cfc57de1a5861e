package com.jetbrains.toolbox.rpc.model

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber

/** How the handshake with the agent (or, on the agent's side, with the client) ended. */
sealed interface HandshakeResult {
    data object Success : HandshakeResult
    data object UserCancelled : HandshakeResult

    /** The handshake failed; no RPC connection follows. */
    sealed interface Failed : HandshakeResult

    data class Error(val errorMessage: String?) : Failed
    /** The agent is too old for the client; [redeploy] when the client asked it to quit for a new deployment. */
    data class ClientFailure(val localVersion: VersionNumber, val remoteVersion: VersionNumber, val redeploy: Boolean) : Failed
    /** The client is too old for the agent, which needs at least [minimalVersion]. */
    data class ServerFailure(val localVersion: VersionNumber, val minimalVersion: VersionNumber) : Failed
    /** The agent must update itself to at least [minimalVersion]. */
    data class UpdateNeeded(val minimalVersion: VersionNumber) : Failed
    data object ServerWillUpdate : Failed

    /** A line for the log about why the handshake did not succeed. */
    fun retrieveErrorMessage(): String = when (this) {
        HandshakeResult.Success -> "no error"
        HandshakeResult.UserCancelled -> "cancelled by the user"
        is HandshakeResult.Error -> errorMessage ?: "unknown error"
        is HandshakeResult.ClientFailure -> "agent version ${remoteVersion.number} is older than needed, local version ${localVersion.number}"
        is HandshakeResult.ServerFailure -> "local version ${localVersion.number} is older than ${minimalVersion.number}"
        is HandshakeResult.UpdateNeeded -> "update to at least ${minimalVersion.number} needed"
        HandshakeResult.ServerWillUpdate -> "the agent updates itself"
    }
}
