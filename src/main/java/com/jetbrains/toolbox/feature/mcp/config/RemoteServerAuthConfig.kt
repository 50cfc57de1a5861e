/*
 * Stores how a remote MCP server authenticates, as a durable entity holding either a reference to
 * an OAuth authorization, a reference to a stored access-token secret, or neither. The three
 * public factories all go through newConfig, which sets the toolbox storage key and writes both
 * references, at most one of them non-null. accessToken() reads whichever reference is present,
 * checking OAuth first, and suspends while resolving it.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.withEntities

class RemoteServerAuthConfig(override val eid: Int) : Entity {

    val oAuthAuthorization: OAuthAuthorization?
        by oAuthAuthorizationAttr

    val accessTokenSecret: UuidStringSecret?
        by accessTokenSecretAttr

    /**
     * Resolves the bearer token. With an OAuth authorization it reads the current token inside
     * withEntities, and getOrThrow rethrows a failed token result. Otherwise it awaits the stored
     * secret. It returns null when neither is set, as for a config from newUnsecured.
     */
    suspend fun accessToken(): String? {
        val authorization = oAuthAuthorization
        return when {
            authorization != null -> withEntities(authorization) {
                authorization.accessToken?.getOrThrow()?.accessToken
            }
            else -> accessTokenSecret?.awaitSecret()
        }
    }

    override fun toString() =
        "RemoteServerAuthConfig(oAuthAuthorization=$oAuthAuthorization, accessTokenSecret=$accessTokenSecret, )"

    companion object : DurableEntityType<RemoteServerAuthConfig>(
        RemoteServerAuthConfig::class, ::RemoteServerAuthConfig
    ) {

        /**
         * Both cascade flags tie the lifetimes together: deleting this config removes its
         * authorization, and deleting the authorization removes this config.
         */
        private val oAuthAuthorizationAttr =
        optionalRef<OAuthAuthorization>(
            "oauthAuthorization",
            RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY,
        )

        /**
         * Same two-way cascade as the OAuth reference, so a token secret is never kept apart from
         * its config.
         */
        private val accessTokenSecretAttr = optionalRef<UuidStringSecret>(
            "accessTokenSecret",
            RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY,
        )

        context(_: ChangeScope)
        fun newUnsecured(): RemoteServerAuthConfig = newConfig(
            oAuthAuthorization = null,
            accessToken = null
        )

        context(_: ChangeScope)
        fun newOAuth(authorization: OAuthAuthorization): RemoteServerAuthConfig = newConfig(
            oAuthAuthorization = authorization,
            accessToken = null
        )

        context(_: ChangeScope)
        fun newAccessToken(accessToken: UuidStringSecret): RemoteServerAuthConfig = newConfig(
            oAuthAuthorization = null,
            accessToken = accessToken
        )

        context(_: ChangeScope)
        private fun newConfig(
            oAuthAuthorization: OAuthAuthorization?,
            accessToken: UuidStringSecret?
        ) = RemoteServerAuthConfig.new {
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[oAuthAuthorizationAttr] = oAuthAuthorization
            it[accessTokenSecretAttr] = accessToken
        }

    }
}
