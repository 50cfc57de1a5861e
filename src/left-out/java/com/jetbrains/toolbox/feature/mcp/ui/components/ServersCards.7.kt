package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.config.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.LocalI18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

// This file shows part of the ServersCards file: the template, stdio, HTTP and custom server cards.
// Members used here and declared in other parts:
// fun TemplateFullCardHeader(title: String, description: String?, icon: Image, version: String? = null, developer: String? = null, alignedContent: @Composable () -> Unit)
// fun CustomServerConfigSection(config: UserMcpServerConfig, i18n: I18n)
// fun OAuthRequestInfo(server: UserMcpServer)
// fun ServerMenu(menu: List<MenuItem>)
// fun ServerConnectionStateBadge(connectionState: ServerConnectionsState, i18n: I18n)
// fun ServerActivationToggle(server: UserMcpServer)
// fun ServerFullCardHeader(title: String, description: String?, icon: Image, isEnabled: Boolean, onToggle: (Boolean) -> Unit)
// fun ConnectionsSection(links: Collection<McpHostServerLink>)
@Composable
private fun TemplateFullCard(
    templateId: String,
    templateInfo: McpServerTemplateInfo,
    content: @Composable () -> Unit
) {
    SpacedColumn(1.unit) {
        Island(contentPadding = PaddingValues(top = 20.dp, start = 24.dp, bottom = 16.dp, end = 34.dp)) {
            SpacedColumn(1.5.unit) {
                // The header falls back to templateId when the template has no title, and to the
                // default MCP image when it has no image, so it always has a title and an icon.
                TemplateFullCardHeader(
                    title = templateInfo.title ?: templateId,
                    description = templateInfo.description,
                    icon = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE
                ) {
                    // Caller content fills the header's aligned slot rather than sitting below the
                    // header.
                    content()
                }
            }
        }
    }
}

@Composable
fun StdioServerShortCard(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo?,
    onClick: () -> Unit,
    menu: List<MenuItem> = emptyList()
) {
    val i18n = LocalI18n.current
    val connectionState = server.lastVisibleConnectionState
    ServerShortCard(server = server, templateInfo = templateInfo, onClick = onClick) {
        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
            ServerActivationToggle(server)
            // The weighted spacer takes the free width, keeping the toggle at the start and
            // pushing the badge and menu to the row's end.
            Spacer(Modifier.weight(1f))
            ServerConnectionStateBadge(connectionState, i18n)
            ServerMenu(menu)
        }
    }
}

/**
 * Same controls row as the stdio card, wrapped in a column so the OAuth notice can stack above it.
 */
@Composable
fun HttpServerShortCard(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo?,
    onClick: () -> Unit,
    menu: List<MenuItem> = emptyList()
) {
    val i18n = LocalI18n.current
    val connectionState = server.lastVisibleConnectionState
    ServerShortCard(server = server, templateInfo = templateInfo, onClick = onClick) {
        SpacedColumn(1.unit) {
            // A remote server without auth config still has to go through OAuth
            if (server.remoteServerAuthConfig == null) {
                OAuthRequestInfo(server)
            }

            SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
                ServerActivationToggle(server)
                Spacer(Modifier.weight(1f))
                ServerConnectionStateBadge(connectionState, i18n)
                ServerMenu(menu)
            }
        }
    }
}

@Composable
internal fun CustomServerFullCard(
    server: UserMcpServer,
    i18n: I18n,
    config: UserMcpServerConfig,
    serverLinks: Collection<McpHostServerLink>
) {
    // Header, config and connections each sit in their own island, spaced by one unit.
    SpacedColumn(1.unit) {
        Island {
            // A custom server has no template, so the icon is always the default image and a
            // missing title becomes the translated "Unnamed Server".
            ServerFullCardHeader(
                title = server.title ?: i18n.tr("Unnamed Server"),
                description = null,
                icon = Statics.MCP_DEFAULT_IMAGE,
                isEnabled = server.isActive,
                onToggle = changeDatabase { active: Boolean -> server.isActive = active },
            )
        }

        Island {
            CustomServerConfigSection(config, i18n)
        }

        Island {
            ConnectionsSection(serverLinks)
        }
    }
}
