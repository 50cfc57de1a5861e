/*
 * Records the pairing of one host with one user-configured server, together with how connecting it
 * turned out: an error or a client connection. A unique key made of both entity ids identifies the
 * pair. The companion queries lead from a host, a server or a connection back to its links. Every
 * mutation needs a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer

class McpHostServerLink(override val eid: Int) : Entity {
  companion object : EntityType<McpHostServerLink>(McpHostServerLink::class, ::McpHostServerLink) {
    /**
     * The pair (host eid, server eid) is indexed as unique, so each host and server pair has at
     * most one link, and linkFor finds it by this key.
     */
    private val uniqueKeyAttr: Attributes<McpHostServerLink>.Required<Pair<Int, Int>> =
      requiredTransient("uniqueKey", Indexing.UNIQUE)

    private val hostAttr: Attributes<McpHostServerLink>.Required<McpHost> =
      requiredRef("host", RefFlags.CASCADE_DELETE_BY)
    private val userServerAttr: Attributes<McpHostServerLink>.Required<UserMcpServer> =
      requiredRef("userServer", RefFlags.CASCADE_DELETE_BY)

    private val errorAttr: Attributes<McpHostServerLink>.Optional<McpHostServerLinkError> =
      optionalTransient("error")

    /**
     * The UNIQUE flag ties a connection to at most one link, which lets hostServerLink(connection)
     * return a single link or null.
     */
    private val clientConnectionAttr: Attributes<McpHostServerLink>.Optional<McpClientConnection> =
      optionalRef("clientConnection", RefFlags.CASCADE_DELETE, RefFlags.UNIQUE)

    context(_: ChangeScope)
    /**
     * Writes the unique key alongside both references, so the later lookups by pair, by host and
     * by server all find the new link.
     */
    fun link(host: McpHost, userServer: UserMcpServer): McpHostServerLink = new {
      it[uniqueKeyAttr] = host.eid to userServer.eid
      it[hostAttr] = host
      it[userServerAttr] = userServer
    }

    /**
     * Declared inside the companion, so it can only be called where the companion is in scope. It
     * returns null if no link exists for this pair.
     */
    fun UserMcpServer.linkFor(host: McpHost): McpHostServerLink? = uniqueKeyAttr.entity(host.eid to eid)
    fun hostServerLinks(host: McpHost): Set<McpHostServerLink> = hostAttr.entities(host)
    fun hostServerLinks(userServer: UserMcpServer): Collection<McpHostServerLink> = userServerAttr.entities(userServer)
    fun hostServerLink(connection: McpClientConnection): McpHostServerLink? = clientConnectionAttr.entity(connection)
  }

  val host: McpHost by hostAttr

  val userServer: UserMcpServer by userServerAttr

  val error: McpHostServerLinkError? by errorAttr

  val clientConnection: McpClientConnection? by clientConnectionAttr

  /**
   * True once either outcome has been recorded. A link with neither an error nor a connection is
   * still pending.
   */
  val isCompleted: Boolean
    get() = error != null || clientConnection != null

  context(_: ChangeScope)
  /**
   * Passing null clears a recorded error.
   */
  fun setError(state: McpHostServerLinkError?) {
    this[errorAttr] = state
  }

  context(_: ChangeScope)
  /**
   * Clearing the error first means isCompleted then rests on the connection alone.
   */
  fun setConnection(connection: McpClientConnection) {
    setError(null) //an error and connection are mutually exclusive
    this[clientConnectionAttr] = connection
  }
}
