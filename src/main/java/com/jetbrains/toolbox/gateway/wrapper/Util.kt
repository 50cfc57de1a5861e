/*
 * Adapts Toolbox remote-development objects for the gateway. It wraps an agent connection's
 * streams into a process whose traffic is counted in one shared statistics flow. It fetches a host
 * tunnel connector only when an environment view supports port forwarding. It also builds
 * anonymous action descriptions for menus.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.StatsInputStream
import com.jetbrains.toolbox.rpc.StatsOutputStream
import com.jetbrains.toolbox.rpc.TransportStatistics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

fun AgentConnection.toRemoteToolboxProcess(id: String): RemoteToolboxProcess {
  // One flow is shared by the input wrapper, the output wrapper and the process itself, so traffic
  // in both directions updates the same statistics that readers of the process observe.
  val statsFlow = MutableStateFlow(TransportStatistics())

  return RemoteToolboxProcess(
    id,
    StatsInputStream(input, statsFlow),
    StatsOutputStream(output, statsFlow),
    statsFlow
  )
}

/**
 * Yields null both for views that cannot forward ports and when the connector lookup fails with a
 * non-cancellation error. The id serves only to label the warning.
 */
suspend fun EnvironmentContentsView.getConnector(id: DevEnvironmentId): HostTunnelConnector? =
  when (this) {
    is PortForwardingCapableEnvironmentContentsView -> runCatching {
      getHostTunnelConnector()
    }.onFailure {
      // cancellation is propagated, any other failure only yields no connector
      if (it is CancellationException) throw it
      Logger.warn(it, "Failed to get host tunnel connector from environment: $id")
    }.getOrNull()

    else -> null
  }

@VisibleForTesting
fun simpleAction(id: BuiltinActionId, label: LocalizableString, runAction: () -> Unit): RunnableActionDescription =
  object : RunnableActionDescription, BuiltinActionDescription {
    override val id = id
    override val label = label
    override fun run() = runAction()
  }

fun actionDelimiter(): ActionDelimiter = object : ActionDelimiter {
  override val label = "-".notr()
}
