/*
 * Tracks one connection attempt to an MCP server. The server config and tool name prefix are set
 * on creation. Later the attempt gets either an error, set through setError, or an McpClient
 * entity that references it. Both setters need a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ex.io.PersistentBuffer
import com.jetbrains.toolbox.feature.mcp.client.McpClient.Companion.client

class McpClientConnection(override val eid: Int) : Entity {
  val serverConfig: McpServerConfig by serverConfigAttr
  val toolNamePrefix: String by toolNamePrefixAttr
  val error: McpClientConnectionError? by errorAttr
  val errorOutput: PersistentBuffer? by errorOutputAttr

  /**
   * `client` is the reverse lookup from McpClient's companion, not a stored attribute. So the
   * attempt counts as completed once either outcome exists.
   */
  fun isCompleted(): Boolean = error != null || client != null

  context(_: ChangeScope)
  fun setError(error: McpClientConnectionError) {
    this[errorAttr] = error
  }

  context(_: ChangeScope)
  fun setErrorOutput(output: PersistentBuffer) {
    this[errorOutputAttr] = output
  }

  companion object : EntityType<McpClientConnection>(McpClientConnection::class, ::McpClientConnection) {
    private val serverConfigAttr = requiredTransient<McpServerConfig>("serverConfig")
    private val toolNamePrefixAttr = requiredTransient<String>("toolNamePrefix")
    private val errorAttr = optionalTransient<McpClientConnectionError>("error")
    private val errorOutputAttr = optionalTransient<PersistentBuffer>("errorOutput")

    context(_: ChangeScope)
    fun new(
      serverConfig: McpServerConfig,
      toolNamePrefix: String,
    ): McpClientConnection =
      new {
        it[serverConfigAttr] = serverConfig
        it[toolNamePrefixAttr] = toolNamePrefix
      }
  }
}
