package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.ui.common.UiRenderer

class McpServerCardScreenRenderer : UiRenderer<UserMcpServer> {
  @Composable
  override fun render(data: UserMcpServer) {
    // The server may no longer exist; render a not-found card rather than the active card.
    if (!data.exists()) {
      NotFoundCard()
      return
    }
    ActiveServerCard(data)
  }
}
