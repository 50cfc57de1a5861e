package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.platform.oauth.internal.DynamicOAuthClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.TextButton
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun McpKitchenSink(mcpClientApplications: McpClientApplications) {
  Island {
    SpacedColumn(getUnit(1)) {
      BuiltinMcpServerState()

      Applications(mcpClientApplications)

      DynamicOAuthClients()

      OAuthAuthorizations()

      McpServers()

      AddedServers()
    }
  }
}

@Composable
private fun BuiltinMcpServerState() {
  // Coroutines launched from this section run in the Rhizome context
  val ctx = LocalRhizomeContext.current
  // Launched jobs are cancelled when this section leaves composition.
  val cs = rememberCoroutineScope { ctx }
  // Read on each composition. The buttons act on the value captured here, so Unregister does
  // nothing while no server is registered.
  val server = BuiltinMcpServer.singleOrNull()
  var expanded by remember { mutableStateOf(false) }

  CollapsibleSection(
    {
      Text(if (server != null) "Registered" else "Not registered")
    },
    "Builtin MCP server state",
    expanded = expanded,
    onToggle = { expanded = !expanded }
  ) {
    SpacedColumn(getUnit(1)) {
      Text("Registered: ${server != null}")
      // False both when no server is registered and when it has no connected clients.
      Text("Connected: ${server?.connectedClients?.isNotEmpty() == true}")
      SpacedRow(getUnit(1)) {
        Button(
          text = "Unregister",
          onClick = {
            cs.launch {
              server?.unregister()
            }
          }
        )
        Button(
          text = "Register",
          onClick = {
            cs.launch {
              BuiltinMcpServer.registerAndStart()
            }
          }
        )
      }
    }
  }
}

@Composable
private fun Applications(mcpClientApplications: McpClientApplications) {
  var expanded by remember { mutableStateOf(false) }

  CollapsibleSection(
    {},
    "Applications",
    expanded = expanded,
    onToggle = { expanded = !expanded }
  ) {
    SpacedColumn(getUnit(1)) {
      for (application in mcpClientApplications.allApplications()) {
        SpacedColumn(getUnit(1)) {
          Text("Path: ${application.configChecker.configPath}")
          Text("Configured: ${application.configChecker.configured}")
          Button(
            text = "Configure",
            onClick = {
              mcpClientApplications.configureServer(application.mcpConfig.path)
            }
          )
        }
      }
    }
  }
}

@Composable
private fun DynamicOAuthClients() {
  SpacedRow(getUnit(1)) {
    Text("Dynamic OAuth clients:")
    Button(
      text = "Delete All",
      onClick = {
        DynamicOAuthClient.clearAll()
      }
    )
  }
}

@Composable
private fun OAuthAuthorizations() {
  SpacedRow(getUnit(1)) {
    Text("OAuth authorizations:")
    Button(
      text = "Delete All",
      onClick = {
        OAuthAuthorization.clearAll()
      }
    )
  }
}

@Composable
private fun McpServers() {
  Text("MCP Servers")
  for (userServer in UserMcpServer.all()) {
    McpServer(userServer)
  }
}

@Composable
private fun McpServer(userServer: UserMcpServer) {
  Island(Modifier.border(1.dp, Color.Black)) {
    // This scope is tied to this server's island, so pending launches are cancelled when the
    // island leaves composition.
    val cs = rememberCoroutineScope()
    SpacedColumn(getUnit(1)) {
      Text("Name: ${userServer.name}")
      Text("Hash: ${userServer.hash()}")
      Text("Deps: ${userServer.deps()}")
      Text("Deps are expanded: ${userServer.depsAreExpanded}")
      RemoteAuthConfig(userServer)
      SpacedRow(getUnit(1)) {
        Button(
          text = "Delete",
          onClick = {
            cs.launch {
              UserMcpServer.healthChecker.runUnderNonCancellableScope {
                settings {
                  // Removes every entry equal to this server. If none match, the list is written
                  // back unchanged.
                  userMcpServers = userMcpServers.filter { it != userServer }
                }
              }
            }
          }
        )
        Button(
          text = "Restart",
          onClick = {
            userServer.restart()
          }
        )
      }
      // Shown only while a config exists, so clearing it removes this button on the next
      // recomposition.
      if (userServer.remoteServerAuthConfig != null) {
        Button(
          text = "Delete auth config",
          onClick = {
            userServer.remoteServerAuthConfig = null
          }
        )
      }
    }
  }
}

@Composable
private fun RemoteAuthConfig(userServer: UserMcpServer) {
  val authConfig = userServer.remoteServerAuthConfig
  // Precedence is OAuth, then access token, then unsecured. An OAuth authorization hides any token
  // that is also present.
  val authConfigString = if (authConfig == null) {
    "<not configured>"
  } else {
    val oAuthAuthorization = authConfig.oAuthAuthorization
    if (oAuthAuthorization != null) {
      "OAuth, ${oAuthAuthorization.failure?.toString() ?: oAuthAuthorization.issuedAt.toString()}"
    } else {
      val accessTokenSecret = authConfig.accessTokenSecret
      if (accessTokenSecret != null) "Token, ${accessTokenSecret.id}" else "Unsecured"
    }
  }

  val currentAuthRequest = RemoteServerAuthRequest.currentAuthRequest(userServer)
  // Log in when no request exists, Cancel while a request is pending without error, Retry once it
  // has failed.
  val buttonText = when {
    currentAuthRequest == null -> "Log in"
    currentAuthRequest.error == null -> "Cancel"
    else -> "Retry"
  }

  Text("Authentication: $authConfigString")
  SpacedRow(getUnit(1)) {
    TextButton(
      text = buttonText,
      onClick = {
        if (currentAuthRequest == null || currentAuthRequest.error != null) {
          userServer.launchRemotePairing()
        } else {
          userServer.cancelLogin()
        }
      }
    )
  }
}
