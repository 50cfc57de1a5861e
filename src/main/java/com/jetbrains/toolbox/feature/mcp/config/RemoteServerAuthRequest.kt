/*
 * Tracks a pending authentication request for a user MCP server. new links the server to the
 * requested auth, markError attaches a failure message, and currentAuthRequest finds the request
 * by server. The unique server reference permits one request per server, and the request is
 * deleted along with its server.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class RemoteServerAuthRequest(override val eid: Int) : Entity {

    val userServer: UserMcpServer
        by userServerAttr

    val error: String?
        by errorAttr

    val auth: RemoteServerRequestedAuth
        by authAttr

    context(_: ChangeScope)
    fun markError(message: String) {
        this[errorAttr] = message
    }

    companion object : EntityType<RemoteServerAuthRequest>(
        RemoteServerAuthRequest::class, ::RemoteServerAuthRequest
    ) {

        private val userServerAttr = requiredRef<UserMcpServer>(
            "name",
            RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY,
        )

        /**
         * Transient, unlike the durable server it points to.
         */
        private val authAttr = requiredTransient<RemoteServerRequestedAuth>("auth")

        private val errorAttr = optionalTransient<String>("error")

        context(_: ChangeScope)
        fun new(
            userServer: UserMcpServer,
            auth: RemoteServerRequestedAuth,
        ): RemoteServerAuthRequest = RemoteServerAuthRequest.new {
            it[userServerAttr] = userServer
            it[authAttr] = auth
        }

        /**
         * Returns null when the server has no request. The UNIQUE flag ensures there is never more
         * than one match.
         */
        fun currentAuthRequest(userServer: UserMcpServer): RemoteServerAuthRequest? =
            entity(userServerAttr, userServer)
    }
}
