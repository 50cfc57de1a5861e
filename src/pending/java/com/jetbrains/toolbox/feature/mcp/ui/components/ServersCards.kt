package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.layout.SpacedColumn

private val IMAGE_SIZE = DpSize(30.dp, 30.dp)

@Composable
fun StdioTemplateShortCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  onAdd: () -> Unit,
) {
  // A template without a title shows its id instead, and a missing description renders as an empty
  // string.
  ShortCard(
    templateInfo.title ?: templateId,
    templateInfo.description ?: "",
    templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
    onClick = onAdd,
    actionsSection = {
      stdioTemplateShortCardContent(onAdd = onAdd)
    }
  )
}

@Composable
fun HttpTemplateShortCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  onAdd: () -> Unit,
  onLogin: () -> Unit,
) {
  val i18n = LocalI18n.current
  // Clicking the card body calls onAdd, but the actions section gets only onLogin.
  ShortCard(
    templateInfo.title ?: templateId,
    templateInfo.description ?: "",
    templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
    onClick = onAdd,
    actionsSection = {
      httpTemplateShortCardContent(i18n = i18n, onLogin = onLogin)
    }
  )
}

@Composable
fun StdioTemplateFullCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  templateConfig: McpServerTemplateConfig.Stdio
) {
  TemplateFullCard(templateId, templateInfo) {
    stdioTemplateFullCardContent(templateConfig, templateId)
  }
}

@Composable
fun HttpTemplateFullCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
) {
  TemplateFullCard(templateId, templateInfo) {
    httpTemplateFullCardContent(templateId)
  }
}

@Composable
fun NotFoundCard() {
  Text("Not found")
}

@Composable
private fun TemplateFullCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  content: @Composable () -> Unit,
) {
  // Passes this column's scope along so the shared content lays out as children spaced 1.5 units
  // apart.
  SpacedColumn(getUnit(1.5)) {
    templateFullCardContent(templateInfo, templateId, content, this)
  }
}

@Composable
fun StdioServerShortCard(
  server: UserMcpServer,
  templateInfo: McpServerTemplateInfo?,
  onClick: () -> Unit,
  menu: List<MenuItem>? = emptyList(),
) {
  val i18n = LocalI18n.current
  // Read once here and passed to the actions section, so it and the card share one value.
  val connectionState = server.connectionsState()
  // Title falls back from the server's own title to the template title, then to "Unknown".
  // Description is empty and the image is the default whenever no template info is given.
  ShortCard(
    server.title ?: templateInfo?.title ?: "Unknown",
    templateInfo?.description ?: "",
    templateInfo?.image ?: Statics.MCP_DEFAULT_IMAGE,
    onClick = onClick,
    actionsSection = {
      stdioServerShortCardContent(server = server, connectionState = connectionState, i18n = i18n, menu = menu)
    }
  )
}

@Composable
fun HttpServerShortCard(
  server: UserMcpServer,
  templateInfo: McpServerTemplateInfo?,
  onClick: () -> Unit,
  menu: List<MenuItem>? = emptyList()
) {
  val i18n = LocalI18n.current
  val connectionState = server.connectionsState()
  ShortCard(
    server.title ?: templateInfo?.title ?: "Unknown",
    templateInfo?.description ?: "",
    templateInfo?.image ?: Statics.MCP_DEFAULT_IMAGE,
    onClick = onClick,
    actionsSection = {
      httpServerShortCardContent(server = server, connectionState = connectionState, i18n = i18n, menu = menu)
    }
  )
}
