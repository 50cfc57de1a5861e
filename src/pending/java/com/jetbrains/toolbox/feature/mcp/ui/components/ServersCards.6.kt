package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun StatesPanel(links: Collection<McpHostServerLink>) {
  var connecting = Ref.IntRef()
  val connected = Ref.IntRef()
  val error = Ref.IntRef()
  // Links with no client connection yet are skipped here, although isConnecting counts them as
  // connecting.
  for (link: McpHostServerLink in links) {
    val clientConnection = link.clientConnection ?: continue
    when {
      // An error is counted before the client check, so a connection with an error never counts as
      // connected.
      clientConnection.error != null -> { error.element++ }
      McpClient.getClient(clientConnection) != null -> connected.element++
      else -> connecting.element++
    }
  }
  SpacedRow(spacing = 1.unit) {
    statesPanelRow(connecting, connected, error)
  }
}

// Wraps the callback so that it navigates back to the MCP screen after running
@Composable
private fun <T> ((T) -> Unit).andThenGoBack(): ((T) -> Unit) {
  // The navigator is read during composition, because the returned callback runs later, outside
  // it.
  val navigator = localNavigator.current
  val onComplete = this
  return {
    onComplete(it)
    navigator.navigate(Screen.RhizomeBacked("mcp"))
  }
}


private fun UserMcpServer.connectionsState() = run {
  val links = McpHostServerLink.hostServerLinks(this)
  when {
    // Order sets precedence: one failing link makes the whole server Error, even if other links
    // are connected or still connecting.
    links.any { it.isError } -> ServerConnectionsState.Error
    links.any { it.isConnecting } -> ServerConnectionsState.Connecting
    // The count covers every link once none is failing or connecting, so two healthy links give
    // Connected(2).
    links.isNotEmpty() -> ServerConnectionsState.Connected(links.size)
    else -> ServerConnectionsState.Disconnected
  }
}

private val McpHostServerLink.isConnecting
  get() = run {
    // A link-level error takes precedence over any client connection state.
    if (error != null) {
      false // Something bad happened
    }
    else {
      val clientConnection = clientConnection
      if (clientConnection == null) {
        true // Host is still trying to connect
      }
      else {
        // The client connection exists but has neither failed nor produced a client yet.
        clientConnection.error == null && McpClient.getClient(clientConnection) == null
      }
    }
  }

private val McpHostServerLink.isError
  get() = error != null || clientConnection?.error != null

/**
 * Falls back from the host's own presentation to the name and version its session reported, then
 * to "Unknown".
 */
private fun McpHostServerLink.clientPresentation(): McpHostPresentation =
  host.presentation ?: host.protocolClientPresentation ?: McpHostPresentation("Unknown")

private val McpHost.protocolClientPresentation: McpHostPresentation?
  get() = McpServerSession.serverSession(this)?.session?.clientVersion?.run { McpHostPresentation("$name $version") }

@Composable
private fun stdioTemplateShortCardAddButton(onAdd: () -> Unit) {
  val i18n = localI18n.current
  Button(text = i18n.tr("Add"), onClick = onAdd)
}

@Composable
private fun httpTemplateShortCardLoginButton(i18n: I18n, onLogin: () -> Unit) {
  Button(text = i18n.tr("Login in Browser"), onClick = onLogin)
}

@Composable
private fun stdioTemplateFullCardContent(
  templateConfig: McpServerTemplateConfig.Stdio,
  templateId: String,
) {
  val parameters = templateConfig.parameters
  StdioTemplateEditingPanel(
    parameters = parameters,
    onCreate = changeDatabase { config ->
      UserMcpServer.newStdio(
        changeScope = this,
        templateId = templateId,
        displayName = null,
        config = config,
      )
    }.andThenGoBack()
  )
}

@Composable
private fun httpTemplateFullCardContent(
  templateId: String,
) {
  HttpTemplateEditingPanel(
    onCreate = changeDatabase { remoteAccessToken ->
      val server = UserMcpServer.newRemote(
        changeScope = this,
        serverTemplateId = templateId,
        displayName = null,
      )
      // No token means the remote server is requested without authentication.
      val auth = when (remoteAccessToken) {
        null -> RemoteServerRequestedAuth.Unsecured
        else -> RemoteServerRequestedAuth.AccessToken(remoteAccessToken)
      }
      // The auth request refers to the server, so the server is created first in the same change.
      RemoteServerAuthRequest.new(this, server, auth)
    }.andThenGoBack()
  )
}
