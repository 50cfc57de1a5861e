/*
 * Builds the detail cards for MCP servers. The renderer shows a not-found card when the server
 * entity no longer exists; otherwise it shows a card that depends on whether the server was made
 * from a template. AddServerFromTemplateCard is a separate entry point for a template that has not
 * been added yet, and it picks the card by the template's transport kind.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.CustomServerFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.HttpTemplateFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.feature.mcp.ui.components.ServerFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.StdioTemplateFullCard
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import org.jetbrains.crystal.layout.ScrollableColumn

class McpServerCardScreenRenderer : UiRenderer<UserMcpServer> {
  @Composable
  override fun render(data: UserMcpServer) {
    // Only existing servers reach ActiveServerCard, so its template lookup and title reads never
    // run for a missing one.
    if (!data.exists()) {
      NotFoundCard()
      return
    }
    ActiveServerCard(data)
  }
}
@Composable
fun AddServerFromTemplateCard(template: McpServerTemplate) {
    // Used only for the view title; a template with no info title falls back to its template id.
    val customTitle = template.info.title ?: template.templateId.value

    ScrollableColumn(
        padding = PaddingValues(0.dp),
    ) {
        // Stdio templates pass their config to the card, while Remote templates pass only the id
        // and info.
        when (val config = template.config) {
            is McpServerTemplateConfig.Stdio -> {
                StdioTemplateFullCard(template.templateId.value, template.info, config)
            }
            is McpServerTemplateConfig.Remote -> {
                HttpTemplateFullCard(template.templateId.value, template.info)
            }
        }
    }
    // The resolved title fills the {{title}} placeholder of the translated string, so a template
    // titled X gives "X MCP server".
    ViewTitleEffect(ViewTitle(trl("{{title}} MCP server", "title" to customTitle)))
}

@Composable
private fun ActiveServerCard(server: UserMcpServer) {
    // A null result means the server has no template, so it is shown as a custom server.
    val template = server.findTemplate()
    if (template == null) {
        ViewOld(ViewTitle(notr(server.title ?: "Unnamed Server"))) {
            CustomServerFullCard(server)
        }
    } else {
        // The title uses the server's own title first, then the template's info title, then the
        // template id.
        ViewOld(ViewTitle(notr(server.title ?: template.info.title ?: template.templateId.value))) {
            ServerFullCard(server, template)
        }
    }
}
