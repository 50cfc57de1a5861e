/*
 * Tracks the built-in MCP server's current state as a single entity: newOffline creates it already
 * in the Offline state, and setState later replaces that state. Both calls need a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set

class BuiltinMcpServer(override val eid: Int) : Entity {
  companion object : EntityType<BuiltinMcpServer>(BuiltinMcpServer::class, ::BuiltinMcpServer) {
    /**
     * The attribute is required, so each entity must get a state when it is created, which
     * newOffline supplies.
     */
    private val stateAttr = requiredTransient<BuiltInMcpServerState>("state")

    context(_: ChangeScope)
    fun newOffline(): BuiltinMcpServer {
      return BuiltinMcpServer.new {
        it[stateAttr] = BuiltInMcpServerState.Offline
      }
    }
  }

  val state by stateAttr

  context(_: ChangeScope)
  fun setState(state: BuiltInMcpServerState) {
    set(stateAttr, state)
  }
}
