package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ColumnScope.remoteConfigDetailsContent(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
  ConfigDetailRow(
    label = i18n.tr("Type"),
    value = i18n.tr("Remote"),
  )

  ConfigDetailRow(
    label = i18n.tr("URL"),
    value = config.url,
  )

  ConfigDetailRow(
    label = i18n.tr("Protocol"),
    value = when (config.transport) {
      McpRemoteServerTransport.SSE -> "SSE"
      McpRemoteServerTransport.SHTTP -> "HTTP streaming"
    },
  )
}

@Composable
private fun RowScope.configDetailRowContent(label: String, value: String) {
  Text(
    modifier = Modifier.width(150.dp),
    text = "$label:",
    style = MaterialTheme.typography.body1,
    color = CrystalPalette.General.secondaryText.current,
  )
  Text(
    text = value,
    style = MaterialTheme.typography.body1,
  )
}

@Composable
private fun RowScope.oAuthRequestInfoContent(
  server: UserMcpServer,
  currentAuthRequest: RemoteServerAuthRequest?,
  i18n: I18n,
) {
  // A null request means not logged in, a request without error means login is under way, and a
  // request with an error means it failed.
  if (currentAuthRequest == null) {
    Text(i18n.tr("You are not logged in"))

    Button(
      text = i18n.tr("Login in browser"),
      onClick = changeDatabase {
        RemoteServerAuthRequest.new(this, server, RemoteServerRequestedAuth.OAuth)
      },
    )
  }
  else if (currentAuthRequest.error == null) {
    Text(i18n.tr("Logging in is in a process"))

    Button(
      text = i18n.tr("Cancel"),
      onClick = changeDatabase { delete(currentAuthRequest) },
    )
  }
  else {
    Text(i18n.tr("Logging in process has failed"))

    Button(
      text = i18n.tr("Retry"),
      onClick = changeDatabase {
        // The failed request is deleted before a new OAuth request is created, both within the
        // same database change.
        delete(currentAuthRequest)
        RemoteServerAuthRequest.new(this, server, RemoteServerRequestedAuth.OAuth)
      },
    )
  }

}

// Applies the activation toggle's new value inside a database change.
private fun ChangeScope.setServerActive(server: UserMcpServer, active: Boolean) {
  server.setActive(this, active)
}

@Composable
private fun ColumnScope.localServerSectionContent(
  viewModel: LocalCustomServerCardViewModel,
  i18n: I18n,
  layoutDirection: LayoutDirection,
  argumentsState: State<List<LocalServerArgument>>,
  environmentVarsState: State<List<LocalServerEnvironmentVariable>>,
) {
  Field(
  ) {
    StateValueInput(
      title = i18n.tr("Command"),
      state = viewModel.command,
      modifier = Modifier.fillMaxWidth(),
    )
  }

  Text(
    text = i18n.tr("Arguments:"),
    modifier = Modifier.padding(
      PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
      )
    ),
  )

  argumentsState.value.forEach { argument ->
    key(argument) {
      ArgumentLine(argument = argument)
    }
  }

  Text(
    text = i18n.tr("Environment Variables:"),
    modifier = Modifier.padding(
      PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
      )
    ),
  )

  environmentVarsState.value.forEach { envVar ->
    key(envVar) {
      EnvironmentVariableLine(envVar = envVar)
    }
  }
}
