package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientFailure
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthDynamicClientInformationSecret
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.waitForNotNull

import io.ktor.http.Url

import kotlinx.serialization.builtins.serializer

/** The older name of [OAuthDynamicClient]. */
typealias DynamicOAuthClient = OAuthDynamicClient

/**
 * OAuth Dynamic Client Registration record for a given authorization server
 */
class OAuthDynamicClient(override val eid: Int) : Entity {
  val authServer: Url by authServerUrlAttr
  val callback: Url by callbackAttr
  internal val failure: OAuthDynamicClientFailure? by failureAttr

  /**
   * The registration for the given [authServer]
   */
  internal val registration: OAuthDynamicClientRegistration?
    get() = OAuthDynamicClientRegistration.oAuthDynamicClientRegistration(this)

  /**
   * Awaits for the registration to complete.
   *
   * @throws OAuthException if the registration was attempted earlier and failed
   */
  internal suspend fun awaitRegistration(): OAuthDynamicClientRegistration {
    // Failure is checked before registration, so a recorded failure always wins; while neither is
    // set the block yields null and waiting continues.
    return waitForNotNull {
      failure?.let {
        Result.failure(OAuthException("DCR for ${this[primaryKeyAttr]} failed: $it"))
      } ?: registration?.let {
        Result.success(it)
      }
    }.getOrThrow()
  }

  /**
   * Clears the failure and deletes the registration, if any.
   */
  context(_: ChangeScope)
  internal fun reset() {
    // Clearing both lets awaitRegistration wait for a fresh outcome instead of returning a stale
    // one.
    this[failureAttr] = null
    registration?.delete()
  }

  /**
   * Mark the entity as failed to DCR.
   */
  context(_: ChangeScope)
  internal fun markFailed(failure: OAuthDynamicClientFailure) {
    this[failureAttr] = failure
    // Keeps failure and registration from coexisting on the entity.
    registration?.delete()
  }

  /**
   * Mark the entity as successfully registered.
   *
   * Will make [failure] null and
   * create the reachable [OAuthDynamicClientRegistration] entity.
   */
  context(_: ChangeScope)
  internal fun markRegistered(
    serverMetadata: OAuthAuthorizationServerMetadata,
    clientInformationSecret: OAuthDynamicClientInformationSecret,
  ) {
    // Must be cleared, because awaitRegistration reports a set failure even when a registration
    // exists.
    this[failureAttr] = null
    OAuthDynamicClientRegistration.new(this, serverMetadata, clientInformationSecret)
  }

  override fun toString(): String =
    "OAuthDynamicClient(authServer=$authServer, failure=$failure, registration=$registration)"

  companion object : DurableEntityType<OAuthDynamicClient>(OAuthDynamicClient::class, ::OAuthDynamicClient) {
    private val primaryKeyAttr = requiredValue("pk", String.serializer(), Indexing.UNIQUE)
    private val authServerUrlAttr = requiredValue("authServer", Url.serializer())
    private val callbackAttr = requiredValue("callbackUrl", Url.serializer())
    private val failureAttr = optionalValue("failure", OAuthDynamicClientFailure.serializer())

    private fun oAuthDynamicClient(key: String): OAuthDynamicClient? =
      entity(primaryKeyAttr, key)

    private suspend fun getOrCreateOAuthDynamicClient(authServerUrl: Url, callback: Url): OAuthDynamicClient {
      // One record per server and callback pair, so the same server with a different callback gets
      // its own registration.
      val primaryKey = "$authServerUrl:$callback"
      val client = oAuthDynamicClient(primaryKey)
      // A client that is still pending or already registered is returned without a write
      // transaction; only a missing or failed one needs a change.
      if (client != null && client.failure == null) {
        return client
      }
      return change {
        // Re-read inside the change, since another writer may have created or failed this client
        // after the read above.
        val client = oAuthDynamicClient(primaryKey)
        if (client != null) {
          // a failed client is reset so that the registration is attempted again
          if (client.failure != null) {
            client.reset()
          }
          client
        }
        else {
          new {
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[primaryKeyAttr] = primaryKey
            it[authServerUrlAttr] = authServerUrl
            it[callbackAttr] = callback
          }
        }
      }
    }

    /** Deletes every client, and with it its registration. */
    context(_: ChangeScope)
    fun clearAll() {
      all().forEach { it.delete() }
    }

    internal suspend fun oAuthDynamicClientRegistration(authServer: Url, callback: Url): OAuthDynamicClientRegistration {
      return getOrCreateOAuthDynamicClient(authServer, callback).awaitRegistration()
    }
  }
}
