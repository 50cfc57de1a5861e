/*
 * Keeps one database entity per detected AI application, indexed uniquely by its handler, with its
 * configuration state and the server token its configuration holds. The entity is created through
 * new and found again through forHandler. setState writes the state and the token together within
 * the caller's change, so both updates land in the same transaction.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.platform.image.ImageKey

/** An AI application found on this machine that can use the program's MCP server, one per handler. */
class McpClientApplication(override val eid: EID) : Entity {
  /**
   * DETECTED means found but not configured; CONFIGURED means the handler wrote the entry;
   * CONFIGURATION_ERROR means the last attempt failed and the earlier token is kept.
   */
  enum class State { DETECTED, CONFIGURED, CONFIGURATION_ERROR }

  val handler: ClaudeApplicationHandler by handlerAttr
  val state: State by stateAttr

  /** The token the application's configuration holds, once it is configured. */
  val auth: BuiltinMcpServerAuth? by authAttr

  /**
   * The name and the icon come from the handler, so they are not stored on the entity.
   */
  fun name(): String = handler.applicationName

  fun image(): ImageKey = handler.image

  context(_: ChangeScope)
  fun setState(state: State, auth: BuiltinMcpServerAuth?) {
    set(stateAttr, state)
    set(authAttr, auth)
  }

  companion object : EntityType<McpClientApplication>(McpClientApplication::class, ::McpClientApplication) {
    /**
     * The unique index lets forHandler look up the entity by the handler object itself and holds
     * at most one entity per handler.
     */
    private val handlerAttr = requiredTransient<ClaudeApplicationHandler>("handler", Indexing.UNIQUE)
    private val stateAttr = requiredTransient<State>("state")
    /**
     * auth may be null, and it refers to a separate BuiltinMcpServerAuth entity.
     */
    private val authAttr = optionalRef<BuiltinMcpServerAuth>("auth")

    fun forHandler(handler: ClaudeApplicationHandler): McpClientApplication? = handlerAttr.entity(handler)

    context(_: ChangeScope)
    fun new(handler: ClaudeApplicationHandler, state: State, auth: BuiltinMcpServerAuth?): McpClientApplication = new {
      it[handlerAttr] = handler
      it[stateAttr] = state
      it[authAttr] = auth
    }
  }
}
