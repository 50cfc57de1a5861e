/*
 * Puts a fixed catalogue of three local-command server templates into the database: two run
 * through uvx and one through npx. Their arguments hold placeholders that are filled in for each
 * host when a link resolves them. fillAvailableMcpServers can run more than once, because it adds
 * only the ids that are not stored yet.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import fleet.kernel.change

/** The catalogue of servers the user can add from a template: id, what it shows, what it runs. */
private val availableMcpServers: List<Triple<String, McpServerTemplateInfo, McpServerTemplateConfig>> = listOf(
  Triple(
    "filesystem",
    McpServerTemplateInfo("Filesystem", "Reads and writes files in the directories you allow.", "https://github.com/modelcontextprotocol/servers"),
    McpServerTemplateConfig.Stdio(
      command = "npx",
      args = listOf("-y", "@modelcontextprotocol/server-filesystem", "\${user_config.allowed_directories}"),
      parameters = mapOf(
        "allowed_directories" to DxtUserConfigParameter(DxtUserConfigParameterType.DIRECTORY, "Allowed directories", required = true, multiple = true),
      ),
    ),
  ),
  Triple(
    "fetch",
    McpServerTemplateInfo("Fetch", "Fetches web pages and converts them to markdown.", "https://github.com/modelcontextprotocol/servers"),
    McpServerTemplateConfig.Stdio(command = "uvx", args = listOf("mcp-server-fetch")),
  ),
  Triple(
    "git",
    McpServerTemplateInfo("Git", "Reads and searches the Git repository of the project.", "https://github.com/modelcontextprotocol/servers"),
    McpServerTemplateConfig.Stdio(command = "uvx", args = listOf("mcp-server-git", "--repository", "\${project_path}")),
  ),
)

/** Puts the catalogue into the database as templates, once each. */
internal suspend fun fillAvailableMcpServers() {
  change {
    // For example, with two allowed directories, the filesystem template's last argument becomes
    // two command-line arguments when it is resolved. This happens because that argument is
    // nothing but one user-config placeholder.
    for ((id, info, config) in availableMcpServers) {
      // Templates are matched by id only, so a template already stored under an id keeps its
      // stored info and config.
      if (McpServerTemplate.mcpServerTemplate(DxtServerId(id)) == null) McpServerTemplate.new(id, info, config)
    }
  }
}
