/*
 * Renders the MCP servers tab as one scrollable column of two sections, read directly from the
 * user-server and template stores.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import com.jetbrains.toolbox.ui.components.layout.views.ViewScrollableArea
import org.jetbrains.crystal.layout.VerticalZebra
import com.jetbrains.app.desktop.compose.getUnit

/** The Servers tab: the user's servers, then the catalogue templates not added yet. */
@Composable
internal fun McpServersPage() {
  ViewScrollableArea {
    VerticalZebra(getUnit(1.5)) {
      // A server with no title sorts as if titled with an empty string, so untitled servers come
      // first.
      AddedMcpServersSection(UserMcpServer.all().sortedBy { it.title.orEmpty() })
      // A template is listed only while no user server carries its templateId, so adding one moves
      // it out of this section.
      AvailableMcpServersSection(McpServerTemplate.all().filter { UserMcpServer.userMcpServer(it.templateId) == null })
    }
  }
}
