/*
 * Persists a user-configured MCP server: an active flag, an optional template id, an optional
 * title, its server configuration and an optional remote auth config. Four factories cover stdio
 * and remote servers, each either template-based or custom (templateId null), and all go through
 * newServer, which sets the storage key. Because template ids are uniquely indexed, userMcpServer
 * finds at most one server per template. Auth changes go through setRemoteServerAuthConfig.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class UserMcpServer(override val eid: Int) : Entity {

    val isActive: Boolean
        by activeAttr

    context(_: ChangeScope)
    fun setActive(active: Boolean) {
        this[activeAttr] = active
    }

    val serverTemplateId: DxtServerId?
        by serverTemplateIdAttr

    /**
     * Null for custom servers, which have no template id, or when the template lookup finds
     * nothing.
     */
    fun findTemplate(): McpServerTemplate? = serverTemplateId?.let { McpServerTemplate.mcpServerTemplate(it) }

    val title: String?
        by titleAttr

    val serverConfig: UserMcpServerConfig
        by serverConfigAttr

    val remoteServerAuthConfig: RemoteServerAuthConfig?
        by remoteServerAuthConfigAttr

    // Replaces the current auth config, deleting the previous one
    context(_: ChangeScope)
    fun setRemoteServerAuthConfig(authConfig: RemoteServerAuthConfig) {
        // The delete is needed because the reference cascades only from server to config. Simply
        // overwriting it would leave the old config orphaned, together with the credential that
        // config's own cascades would otherwise remove.
        getOptional(remoteServerAuthConfigAttr)?.let {
            delete(it)
        }
        this[remoteServerAuthConfigAttr] = authConfig
    }

    companion object : DurableEntityType<UserMcpServer>(
        UserMcpServer::class, ::UserMcpServer
    ) {

        /**
         * Defaults to true, so servers from newServer start active without setting this attribute.
         */
        private val activeAttr = requiredValue("active", Boolean.serializer(), default = { true })

        /**
         * The unique index prevents two servers from sharing a template id. Custom servers store
         * null here.
         */
        private val serverTemplateIdAttr = optionalValue(
            "serverTemplateId", DxtServerId.serializer(),
            Indexing.UNIQUE
        )

        private val titleAttr = optionalValue("title", String.serializer())

        private val serverConfigAttr = requiredValue(
            "serverConfig",
            UserMcpServerConfig.serializer()
        )

        /**
         * Deleting the server deletes its auth config, which in turn deletes that config's OAuth
         * authorization or token secret.
         */
        private val remoteServerAuthConfigAttr = optionalRef<RemoteServerAuthConfig>(
            "remoteTemplateConfig",
            RefFlags.CASCADE_DELETE,
        )

        fun userMcpServer(serverTemplateId: DxtServerId): UserMcpServer? =
            entity(serverTemplateIdAttr, serverTemplateId)

        context(_: ChangeScope)
        private fun newServer(
            templateId: DxtServerId?,
            title: String?,
            serverConfig: UserMcpServerConfig
        ) = UserMcpServer.new {
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[serverTemplateIdAttr] = templateId
            it[titleAttr] = title
            it[serverConfigAttr] = serverConfig
        }

        context(_: ChangeScope)
        fun newStdio(
            templateId: DxtServerId,
            title: String?,
            serverConfig: UserMcpServerConfig.StdioTemplateConfig
        ) = newServer(templateId = templateId, title = title, serverConfig = serverConfig)

        context(_: ChangeScope)
        fun newCustomStdio(
            title: String?,
            serverConfig: UserMcpServerConfig.StdioConfig
        ) = newServer(templateId = null, title = title, serverConfig = serverConfig)

        context(_: ChangeScope)
        /**
         * Uses a default-constructed RemoteTemplateConfig, so callers supply only the template id
         * and an optional title.
         */
        fun newRemote(
            templateId: DxtServerId,
            title: String? = null,
        ) = newServer(templateId = templateId, title = title, serverConfig = UserMcpServerConfig.RemoteTemplateConfig())

        context(_: ChangeScope)
        fun newCustomRemote(
            title: String?,
            serverConfig: UserMcpServerConfig.RemoteConfig
        ) = newServer(templateId = null, title = title, serverConfig = serverConfig)
    }
}
