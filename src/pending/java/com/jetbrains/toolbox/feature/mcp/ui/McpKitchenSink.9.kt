package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import org.jetbrains.crystal.layout.SpacedColumn

private fun deleteServer(userServer: UserMcpServer, changeDatabase: ChangeScope) {
  changeDatabase.delete(userServer)
}

private fun setServerActive(userServer: UserMcpServer, changeDatabase: ChangeScope, active: Boolean) {
  userServer.setActive(changeDatabase, active)
}

@Composable
private fun RowScope.StdioWorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
  Text("Working directory:")
  // Callers must pass a StdioConfig; any other config throws ClassCastException here.
  Argument((userServerConfig as UserMcpServerConfig.StdioConfig).workingDirectory)
}

@Composable
private fun RowScope.CommandLineRow(userServerConfig: UserMcpServerConfig) {
  Text("Command line:")
  Text((userServerConfig as UserMcpServerConfig.StdioConfig).command, fontFamily = FontFamily.Monospace)
  ((userServerConfig as UserMcpServerConfig.StdioConfig)).args.forEach {
    Argument(it)
  }
}

@Composable
private fun RowScope.WorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
  Text("Working directory:")
  // Only valid for StdioTemplateConfig; a plain StdioConfig or any other config throws
  // ClassCastException.
  Argument((userServerConfig as UserMcpServerConfig.StdioTemplateConfig).workingDirectory)
}

@Composable
private fun RowScope.ParameterRow(parameterName: String, argumentValues: List<UserMcpConfigArgument>) {
  Text("$parameterName = ", fontFamily = FontFamily.Companion.Monospace)
  // Each argument value gets its own line.
  SpacedColumn(1.unit, modifier = Modifier.padding(start = 1.unit)) {
    argumentValues.forEach {
      Argument(it)
    }
  }
}


@Composable
private fun RowScope.ArgumentRow(name: String, value: UserMcpConfigArgument) {
  Text("$name =", fontFamily = FontFamily.Monospace)
  Argument(value)
}

// Shows configuration and connection state of a host link, plus the host's project and client details.
@Composable
private fun RowScope.HostLinkDetails(hostLink: McpHostServerLink) {
  val clientConnection = hostLink.clientConnection
  // Without a client connection the link is still being configured, unless the host link already
  // reports an error.
  if (clientConnection == null) {
    val hostError = hostLink.error
    if (hostError != null) {
      Text("Configuration: $hostError")
    } else {
      Text("Configuring...")
    }
  } else {
    Column {
      val errorMessage = clientConnection.error
      // A connection error is shown ahead of the connected state, even when a client already
      // exists.
      if (errorMessage != null) {
        Text("Connection: ${errorMessage}")
      } else {
        // The connection counts as connected only once a client is registered for it.
        if (McpClient.getClient(clientConnection) != null) {
          Text("Connection: Connected")
        } else {
          Text("Connection: Connecting")
        }
      }
      // Error output is shown, indented, only when the connection has captured some.
      clientConnection.errorOutput?.asString()?.let {
        Text(it, modifier = Modifier.padding(start = 3.unit), fontFamily = FontFamily.Monospace)
      }
    }
  }
  val host = hostLink.host
  host.projectId?.let {
    Text(it)
  }
  // Client name and version appear only if a server session exists and the client reported a
  // version.
  McpServerSession.serverSession(host)?.let {
    it.session.clientVersion?.let {
      Text("${it.name} ${it.version}")
    }
    if (it.isStdioProxy) {
      Text("(proxy)")
    }
  }
}
