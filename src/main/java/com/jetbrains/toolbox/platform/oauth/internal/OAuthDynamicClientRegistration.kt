/*
 * Stores, as a durable entity, the dynamic client registration that belongs to one
 * OAuthDynamicClient: the authorization server metadata as a serialized value, plus a reference to
 * the secret entity that holds the registered client information. Callers create it with new
 * inside a change scope and later find it from the client with oAuthDynamicClientRegistration. The
 * metadata is read directly, while the client information is reached only by suspending on the
 * secret.
 */
package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthAuthorizationServerMetadataSerializer
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientInformationSecret
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

/**
 *  Links an [OAuthDynamicClient] to its authorization server metadata and registered client information.
 */
class OAuthDynamicClientRegistration(override val eid: EID) : Entity {
  companion object : DurableEntityType<OAuthDynamicClientRegistration>(
    OAuthDynamicClientRegistration::class,
    ::OAuthDynamicClientRegistration,
  ) {
    /**
     * UNIQUE allows at most one registration to point at a given client, which is what lets the
     * lookup below return a single entity. The cascade flags tie deletion of the registration to
     * its client and to its secret.
     */
    private val clientAttr: Required<OAuthDynamicClient> = requiredRef(
      "client",
      RefFlags.UNIQUE,
      RefFlags.CASCADE_DELETE_BY
    )

    private val serverMetadataAttr: Required<OAuthAuthorizationServerMetadata> = requiredValue(
      "serverMetadata",
      OAuthAuthorizationServerMetadataSerializer
    )

    private val clientInformationSecretAttr: Required<OAuthDynamicClientInformationSecret> = requiredRef(
      "clientInformationSecret",
      RefFlags.CASCADE_DELETE
    )

    context(_: ChangeScope)
    fun new(
      client: OAuthDynamicClient,
      serverMetadata: OAuthAuthorizationServerMetadata,
      clientInformationSecret: OAuthDynamicClientInformationSecret
    ): OAuthDynamicClientRegistration {
      return new {
        // Tags the entity with the same toolbox storage key that the access token secrets use, so
        // it is stored alongside them.
        it[Durable.storageKeyAttr] = toolboxStorageKey
        it[clientAttr] = client
        it[serverMetadataAttr] = serverMetadata
        it[clientInformationSecretAttr] = clientInformationSecret
      }
    }

    /**
     * Finds the registration through its unique client reference and returns null when the client
     * has none.
     */
    internal fun oAuthDynamicClientRegistration(client: OAuthDynamicClient): OAuthDynamicClientRegistration? =
      entity(clientAttr, client)
  }

  val serverMetadata: OAuthAuthorizationServerMetadata by serverMetadataAttr

  /**
   * Suspends until the secret's value is available; a secret that failed to load throws.
   */
  suspend fun awaitClientInformation(): OAuthDynamicClientInformation =
    this[clientInformationSecretAttr].awaitSecret()

  /**
   * Prints the secret entity itself rather than its awaited value, so building the string never
   * suspends.
   */
  override fun toString() = "OAuthDynamicClientRegistration(serverMetadata=${serverMetadata}, " +
      "clientInformation=${this[clientInformationSecretAttr]})"
}
