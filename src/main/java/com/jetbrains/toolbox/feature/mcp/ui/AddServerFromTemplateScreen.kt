/*
 * Screen for adding an MCP server from a template, whose id is delegated to an id provider built
 * from that same template.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.ui.navigation.Screen

class AddServerFromTemplateScreen(
    val template: McpServerTemplate,
    private val screenIdProvider: AddServerFromTemplateScreenIdProvider,
) : Screen() {
  override val id: String get() = screenIdProvider.get()

  companion object {
    @Composable
    internal fun create(template: McpServerTemplate): AddServerFromTemplateScreen {
      // This is composable only because the id provider's factory is, so it must be called during
      // composition.
      return AddServerFromTemplateScreen(template, AddServerFromTemplateScreenIdProvider.create(template))
    }
  }
}
