/*
 * Converts handshake data between the Toolbox RPC types and the shared daemon handshake types, in
 * both directions. Before a handshake, the Toolbox version provider and the client decision
 * callbacks are wrapped as their shared forms. Afterwards, the shared result is mapped back into a
 * Toolbox HandshakeResult, with nested version numbers converted field by field.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeClientDecisions
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeResult
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.rpc.model.HandshakeResult

/**
 * Both the current and the minimal version go through the VersionNumber conversion below, so the
 * two always carry the same three fields.
 */
fun AgentNetworkApiInfoProvider.toShared(): AgentHandshakeVersionProvider =
  AgentHandshakeVersionProvider(
    version = version.toShared(),
    minimalVersion = minimalVersion.toShared(),
  )

fun AgentNetworkApiInfoProvider.VersionNumber.toShared(): AgentHandshakeVersionNumber =
  AgentHandshakeVersionNumber(
    number = number,
    date = date,
    agentVersion = agentVersion,
  )

/**
 * Inverse of the conversion above; the result mapping uses it for the version numbers reported in
 * failures.
 */
fun AgentHandshakeVersionNumber.toToolbox(): AgentNetworkApiInfoProvider.VersionNumber =
  AgentNetworkApiInfoProvider.VersionNumber(
    number = number,
    date = date,
    agentVersion = agentVersion,
  )

/**
 * The qualified this@toShared is required because a bare call inside the anonymous object would
 * resolve to the override itself and recurse forever.
 */
fun ClientDecisions.toShared(): AgentHandshakeClientDecisions = object : AgentHandshakeClientDecisions {

  override suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean {
    return this@toShared.shouldKickUsersAndConnect(userIdentity)
  }

  override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String): Boolean {
    return this@toShared.shouldCloseAgentAndRedeploy(concurrentUserIdentity)
  }

}

fun AgentHandshakeResult.toToolbox(): HandshakeResult {
  // The when is an expression with no else branch, so a new shared result case fails to compile
  // until it gets a branch here.
  return when (this) {
    is AgentHandshakeResult.Error ->
      HandshakeResult.Error(errorMessage = errorMessage)

    // Objects without data are matched by equality, not with is, and map to the matching Toolbox
    // singletons.
    AgentHandshakeResult.Success ->
      HandshakeResult.Success

    AgentHandshakeResult.ServerWillUpdate ->
      HandshakeResult.ServerWillUpdate

    is AgentHandshakeResult.ClientFailure ->
      HandshakeResult.ClientFailure(
        localVersion = localVersion.toToolbox(),
        remoteVersion = remoteVersion.toToolbox(),
        redeploy = redeploy
      )

    is AgentHandshakeResult.ServerFailure ->
      HandshakeResult.ServerFailure(
        localVersion = localVersion.toToolbox(),
        minimalVersion = minimalVersion.toToolbox()
      )

    AgentHandshakeResult.UserCancelled ->
      HandshakeResult.UserCancelled
  }
}
