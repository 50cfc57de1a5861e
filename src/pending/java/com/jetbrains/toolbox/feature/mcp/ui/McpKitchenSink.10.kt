package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun ColumnScope.McpServerContent(userServer: UserMcpServer) {
    val spacingUnit = getUnit(1)

    Row {
        val serverTemplateId = userServer.serverTemplateId
        val custom = serverTemplateId == null
        // Templates are looked up only for servers created from one. Custom servers pass null info
        // to McpServerImage.
        val template = if (custom) null else userServer.findTemplate()
        McpServerImage(template?.info)

        Row(
            modifier = Modifier.alignByBaseline(),
            horizontalArrangement = Arrangement.spacedBy(spacingUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                data = GenericImageKeys.delete,
                onClickAction = changeDatabase { deleteServer(userServer) }
            )

            // This checks serverTemplateId directly instead of `custom` so Kotlin smart-casts it
            // to non-null and `.id` compiles.
            if (serverTemplateId == null) {
                Text("Custom server")
            } else {
                Text(serverTemplateId.id, fontFamily = FontFamily.Monospace)
            }

            // A null title is shown as italic "Untitled".
            val title = userServer.title
            if (title != null) {
                Text(title)
            } else {
                Text("Untitled", fontStyle = FontStyle.Italic)
            }

            Toggle(
                checked = userServer.isActive,
                onCheckedChange = changeDatabase { active: Boolean -> setServerActive(userServer, active) }
            )
        }
    }

    Column {
        Text("User Config")

        when (val cfg = userServer.serverConfig) {
            is UserMcpServerConfig.StdioTemplateConfig -> {
                SpacedRow(spacingUnit) {
                    StdioCommandRow(cfg)
                }
                // Each template argument gets one row, in the map's iteration order.
                for ((k, v) in cfg.arguments) {
                    SpacedRow(spacingUnit) {
                        ArgumentRow(k, v)
                    }
                }
            }

            is UserMcpServerConfig.StdioConfig -> {
                SpacedRow(spacingUnit) {
                    StdioExecutableRow(cfg)
                }
                SpacedRow(spacingUnit) {
                    StdioArgumentsRow(cfg)
                }
                val env = cfg.env
                // An empty environment gets a placeholder row instead of an empty "Environment
                // variables:" heading.
                if (env.isEmpty()) {
                    SpacedRow(spacingUnit, content = EmptyEnvContent())
                } else {
                    Label("Environment variables:")
                    for ((n, v) in env) {
                        SpacedRow(spacingUnit) {
                            EnvironmentRow(n, v)
                        }
                    }
                }
            }

            is UserMcpServerConfig.RemoteTemplateConfig -> {
                RemoteAuthConfig(userServer)
            }

            is UserMcpServerConfig.RemoteConfig -> {
                // Only the custom remote config shows transport and URL. The template variant at
                // the branch above shows just the auth settings.
                Text("${cfg.transport} ${cfg.url}", fontFamily = FontFamily.Monospace)
                RemoteAuthConfig(userServer)
            }
        }

        Column {
            // An empty link list shows "Disconnected". Otherwise each host link gets its own row.
            val links = McpHostServerLink.hostServerLinks(userServer)
            when {
                links.isEmpty() -> {
                    Text("Disconnected")
                }

                else -> {
                    for (link in links) {
                        SpacedRow(spacingUnit) {
                            HostLinkRow(link)
                        }
                    }
                }
            }
        }
    }
}
