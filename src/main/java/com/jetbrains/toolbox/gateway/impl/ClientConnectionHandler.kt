/*
 * Handles each websocket client by reading its first message, expecting a connection request that
 * names the target environment, and registering per-connection state with the tracker. A wrong
 * first message, or a tracker refusal, ends in a fatal-problem message to the client and closing
 * the socket. The work runs in a telemetry span launched in the client's scope, and that span's
 * scope is handed to the state along with the shared services.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.telemetry.spanLaunch
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

class ClientConnectionHandler(
  internal val envManager: DevEnvironmentManager,
  internal val connectionTracker: ClientConnectionTracker,
  internal val toolboxSshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
  internal val windowManager: WindowManager,
  internal val uiGlobalState: UIGlobalState,
  internal val i18n: I18nManager,
  internal val visibilityManager: EnvironmentVisibilityManager,
  internal val globalScope: CoroutineScope
) : StationWebsocketRequestHandler<ClientToToolboxMessage, ToolboxToClientMessage> {
  override val metaInfo: ClientRemoteConnectionService = ClientRemoteConnectionService

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
    context: HttpContext
  ) {
    // The work is launched rather than run inline, so connected returns at once; the span's own
    // scope is the one given to the state.
    clientScope.spanLaunch("remdev.client.connection") { scope ->
      val request = client.incomingMessages.receive()

      // Anything other than a ConnectionRequest as the first message is treated as a protocol
      // violation and ends the connection before any state exists.
      if (request !is ClientToToolboxMessage.ConnectionRequest) {
        client.send(ToolboxToClientMessage.fatalProblem("Protocol violation: no target environment"))
        client.close()
        return@spanLaunch
      }

      Logger.info("Client requested connection to $request")

      // tryCreate takes a factory lambda and returns null when it declines, which the code below
      // reports as a duplicate connection to this environment.
      val state = connectionTracker.tryCreate(request) {
        ClientConnectionHandlerState(
          request,
          envManager,
          toolboxSshPromptHandlerFactory,
          windowManager,
          uiGlobalState,
          globalScope,
          scope,
          client,
          context,
          visibilityManager,
          i18n
        )
      }

      if (state == null) {
        Logger.warn("Rejecting duplicate connection to $request")
        client.send(ToolboxToClientMessage.fatalProblem("Another client is already connected to this environment"))
        client.close()
        return@spanLaunch
      }

      // Never returns; tracks the connection until the coroutine is cancelled.
      connectionTracker.trackConnection(state)
    }
  }
}
