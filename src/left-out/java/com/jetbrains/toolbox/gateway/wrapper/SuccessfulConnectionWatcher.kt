/*
 * Logs and reacts to the reason the server gives for ending a successful connection. Only a
 * request from another client triggers a user-initiated disconnect and a notice to the remote
 * environment. A server exit is only logged.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

class SuccessfulConnectionWatcher(
  private val result: ConnectionResult.Success,
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {
  // Waits until the server reports why the connection ended
  suspend fun run() {
    val serverReason =
      result.rawInterfaces.rawRpcClient.serverDisconnectReason.await()
    when (serverReason) {
      // The wrapper disconnects before the remote environment is told about the concurrent
      // request.
      ServerDisconnectReason.OTHER_CLIENT_REQUEST -> {
        Logger.info("Disconnected because of the concurrent user request")
        wrapper.disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER)
        wrapper.remoteEnvironment.onConcurrentUserRequestedDisconnect()
      }

      // No disconnect call is made here for a server exit.
      ServerDisconnectReason.SERVER_EXIT -> {
        Logger.info("Disconnected because of the server exit.")
      }
    }
  }
}
