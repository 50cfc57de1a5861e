/*
 * Records each live MCP server session as an entity. The entity links the session to the auth that
 * opened it and to a host created just for it. The entity also keeps the SDK session object and
 * maps of resources and tools keyed by string. newSession creates the host and the session
 * together inside one change scope. The lookups find all sessions of an auth, or the single
 * session bound to a host.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpClientResource
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.tools.model.ProjectId

import io.modelcontextprotocol.kotlin.sdk.server.ServerSession

class McpServerSession(override val eid: Int) : Entity {
  companion object : EntityType<McpServerSession>(McpServerSession::class, ::McpServerSession) {
    /**
     * CASCADE_DELETE_BY deletes the session when its auth entity is deleted.
     */
    private val authAttr = requiredRef<BuiltinMcpServerAuth>("auth", RefFlags.CASCADE_DELETE_BY)

    /**
     * UNIQUE allows at most one session per host, which serverSession relies on, and
     * CASCADE_DELETE removes the host along with the session.
     */
    private val hostAttr = requiredRef<McpHost>("host", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

    private val isStdioProxyAttr = requiredTransient<Boolean>("isStdioProxy")

    private val sessionAttr = requiredTransient<ServerSession>("session")

    private val resourcesAttr = requiredTransient<Map<String, McpClientResource>>("resources")

    private val toolsAttr = requiredTransient<Map<String, McpClientTool>>("tools")

    context(_: ChangeScope)
    fun newSession(
      auth: BuiltinMcpServerAuth,
      projectId: ProjectId?,
      isStdioProxy: Boolean,
      session: ServerSession,
    ): McpServerSession  {
      // Each session gets a new host for the given project id, which may be null, so hosts are
      // never shared.
      val host = McpHost.new(projectId)
      return McpServerSession.new {
        it[authAttr] = auth
        it[hostAttr] = host
        it[isStdioProxyAttr] = isStdioProxy
        it[sessionAttr] = session
        // Resources and tools start empty and are filled later through setResources and setTools.
        it[resourcesAttr] = emptyMap()
        it[toolsAttr] = emptyMap()
      }
    }

    /**
     * Returns an empty set when the auth has no sessions.
     */
    fun serverSessions(auth: BuiltinMcpServerAuth): Set<McpServerSession> {
      return authAttr.entities(auth)
    }

    /**
     * Returns null when no session references this host.
     */
    fun serverSession(host: McpHost): McpServerSession? {
      return hostAttr.entity(host)
    }
  }

  val auth by authAttr

  val host by hostAttr

  val isStdioProxy by isStdioProxyAttr

  val session by sessionAttr

  internal val resources by resourcesAttr

  context(_: ChangeScope)
  /**
   * Replaces the whole map rather than merging into it.
   */
  internal fun setResources(resources: Map<String, McpClientResource>) {
    set(resourcesAttr, resources)
  }

  internal val tools by toolsAttr

  context(_: ChangeScope)
  internal fun setTools(tools: Map<String, McpClientTool>) {
    set(toolsAttr, tools)
  }
}
