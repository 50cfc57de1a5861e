package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ServerFullCard(
  server: UserMcpServer,
  template: McpServerTemplate,
) {
  val templateInfo = template.info
  val serverLinks = server.links

  SpacedColumn(spacing = 2.unit, modifier = Modifier.fillMaxWidth().padding(all = 4.unit)) {
    Island {
      // The title falls back from the server's own title to the template's, then to a fixed
      // string.
      ServerFullCardHeader(
        title = server.title ?: templateInfo.title ?: "Unknown",
        description = templateInfo.description,
        icon = templateInfo.image,
        isEnabled = server.isActive,
        onToggle = changeDatabase { active -> server.isActive = active },
      )
    }

    Island {
      ConnectionsSection(links = serverLinks)
    }
  }
}

@Composable
fun HttpTemplateEditingPanel(
  onCreate: (authToken: String?) -> Unit,
) {
  val i18n = LocalI18n.current
  // Starts as null, so onCreate gets null only if the field was never edited; after any edit,
  // clearing the field gives "" rather than null.
  var authToken by remember { mutableStateOf<String?>(null) }
  SpacedColumn(spacing = 3.unit, modifier = Modifier.padding(all = 3.unit)) {
    Input(
      value = TextFieldValue(authToken ?: ""),
      onValueChange = { newValue -> authToken = newValue.text },
      label = i18n.tr("Auth token"),
    )
    Button(
      text = LocalI18n.current.tr("Add Server"),
      onClick = { onCreate(authToken) },
    )
  }
}

@Composable
private fun CustomServerConfigSection(
  config: UserMcpServerConfig,
  i18n: I18n,
) {
  SpacedColumn(spacing = 2.unit, modifier = Modifier.fillMaxWidth().padding(all = 2.unit)) {
    Text(
      text = i18n.tr("Server Configuration"),
      style = MaterialTheme.typography.h3,
    )

    when (config) {
      is UserMcpServerConfig.StdioConfig -> {
        StdioConfigDetails(config = config, i18n = i18n)
      }
      is UserMcpServerConfig.RemoteConfig -> {
        RemoteConfigDetails(config = config, i18n = i18n)
      }
      else -> {
        Text(
          text = i18n.tr("Unknown configuration type"),
          color = CrystalPalette.General.secondaryText.current,
          style = MaterialTheme.typography.body1,
        )
      }
    }
  }
}

@Composable
private fun StdioConfigDetails(
  config: UserMcpServerConfig.StdioConfig,
  i18n: I18n,
) {
  SpacedColumn(spacing = 1.unit) {
    ConfigDetailRow(label = i18n.tr("Type"), value = i18n.tr("Local"))
    ConfigDetailRow(label = i18n.tr("Command"), value = config.command)
    // Arguments are joined with single spaces after formatConfigArgument; an empty list gives an
    // empty value.
    ConfigDetailRow(label = i18n.tr("Arguments"), value = config.args.joinToString(" ") { formatConfigArgument(it) })

    Text(
      text = i18n.tr("Environment Variables"),
      color = CrystalPalette.General.secondaryText.current,
      style = MaterialTheme.typography.subtitle1,
    )
    SpacedColumn(spacing = 0.5.unit, modifier = Modifier.padding(start = 2.unit)) {
      // Rows follow the map's iteration order; an empty map leaves the heading with no rows under
      // it.
      config.env.forEach { (key, value) ->
        ConfigDetailRow(label = key, value = formatConfigArgument(value))
      }
    }

    ConfigDetailRow(
      label = i18n.tr("Working Directory"),
      value = config.workingDirectory?.let { formatConfigArgument(it) } ?: "",
    )
  }
}
