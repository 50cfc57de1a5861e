/*
 * Builds name-keyed maps of the resources and tools that a host's connected clients expose. It
 * reaches each client by following host-server links to client connections. Clashing keys are
 * resolved here: repeated resource URIs get generated URIs, and repeated tool names get each
 * client's prefix.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpClientResource
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.manager.tool.ProjectPath
import fleet.kernel.rete.Query
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import org.tinylog.kotlin.Logger

/**
 * Returns a reactive query over UserMcpServer entities, keeping only those whose isActive is true.
 */
internal fun activeUserMcpServers(): Query<Any, UserMcpServer> = UserMcpServer.each().filter { it.isActive }

internal fun McpClientConnection.userMcpServer(): UserMcpServer? {
  val link = McpHostServerLink.hostServerLink(this)
  return link?.userServer
}

fun resources(host: McpHost): Map<String, McpClientResource> {
  // The counter spans the whole fold. If two clients both expose URI x, the first keeps x and the
  // second is stored under the generated key ending in 0.
  var disambiguationCounter = 0
  return clients(host).flatMap { client ->
    client.resources.map { resource -> client to resource }
  }.fold(mutableMapOf()) { urisToResources, (client, resource) ->
    if (resource.uri !in urisToResources) {
      urisToResources[resource.uri] = McpClientResource(client, resource)
    }
    else {
      // A resource with the same URI is already registered, so expose this one under a generated URI
      urisToResources["jetbrains://mcp/resource/" + (disambiguationCounter++)] =
        McpClientResource(client, resource)
    }
    urisToResources
  }
}

fun tools(host: McpHost): Map<String, McpClientTool> {
  // First pass: groups tools by name in client order, so each list has at least one entry.
  val nameToTools = clients(host).flatMap { client ->
    client.tools.map { tool -> client to tool }
  }.fold(mutableMapOf<String, PersistentList<McpClientTool>>()) { nameToTools, (client, tool) ->
    nameToTools[tool.name] = (nameToTools[tool.name] ?: persistentListOf()).add(McpClientTool(client, tool))
    nameToTools
  }
  // Second pass: a name with one tool is kept as is, and a shared name is split per client.
  return nameToTools.entries.fold(mutableMapOf<String, McpClientTool>()) { result, (name: String, tools: PersistentList<McpClientTool>) ->
    check(tools.isNotEmpty())
    if (tools.size == 1) {
      check(result.put(name, tools.single()) == null)
    }
    else {
      // Ambiguous tool names are exposed with the client's prefix, unless that name belongs to another unique tool
      for (tool in tools) {
        val nameWithPrefix = tool.client.toolNamePrefix + name
        // With tools "run" from clients prefixed "a_" and "b_", if "a_run" already names a single
        // tool, the "a_" copy is dropped with a warning and only "b_run" is added; skipping keeps
        // the check below from failing.
        if (nameWithPrefix in nameToTools && nameToTools[nameWithPrefix]?.size == 1) {
          Logger.warn("Tool names '$name' and '$nameWithPrefix' are already taken. The tool will not be available. Description: ${tool.tool.description}")
          continue
        }
        val previous = result.put((tool.client.toolNamePrefix + name), tool)
        check(previous == null)
      }
    }
    result
  }
}

/**
 * Links that have no client connection, or whose connection has no client, are skipped.
 */
private fun clients(host: McpHost): List<McpClient> =
  McpHostServerLink.hostServerLinks(host)
    .mapNotNull { it.clientConnection }
    .mapNotNull { McpClient.getClient(it) }

/**
 * Returns the wrapped value unchanged.
 */
fun ProjectPath.projectPath(): String = value
