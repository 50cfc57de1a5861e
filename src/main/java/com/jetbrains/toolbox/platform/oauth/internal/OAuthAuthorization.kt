package com.jetbrains.toolbox.platform.oauth.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.oauth.internal.impl.OAuthAccessTokenSecret
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** Why an authorization can no longer give an access token. */
@Serializable
enum class OAuthAuthorizationFailure { ERROR, NO_REFRESH_TOKEN }

/**
 * An authorization to call [protectedResource]: the dynamic client it was granted to, and its
 * current access token (kept in the keychain) with the time it was issued.
 */
class OAuthAuthorization(override val eid: EID) : Entity {
  val protectedResource: Url by protectedResourceAttr
  val dynamicClient: OAuthDynamicClientRegistration by dynamicClientAttr
  val failure: OAuthAuthorizationFailure? by failureAttr
  val refreshRequested: Boolean by refreshRequestedAttr
  val issuedAt: Instant get() = Instant.fromEpochMilliseconds(this[issuedAtAttr])

  /**
   * Null while the token has not been read from the keychain; a failure when it could not be.
   */
  val accessToken: Result<OAuthAccessToken>?
    get() = this[accessTokenAttr].let { secret ->
      runCatching { secret.secret }.fold({ it?.let { token -> Result.success(token) } }, { Result.failure(it) })
    }

  /** Records [failure]; the token stays as it was and no refresh is pending any more. */
  context(_: ChangeScope)
  fun markFailed(failure: OAuthAuthorizationFailure) {
    this[failureAttr] = failure
    this[refreshRequestedAttr] = false
  }

  /** Replaces the token by a newly issued one, which clears a failure and a pending refresh. */
  context(_: ChangeScope)
  fun setAccessToken(token: OAuthAccessToken) {
    this[accessTokenAttr] = OAuthAccessTokenSecret.new(protectedResource, token)
    this[issuedAtAttr] = Clock.System.now().toEpochMilliseconds()
    this[failureAttr] = null
    this[refreshRequestedAttr] = false
  }

  override fun toString(): String = "OAuthAuthorization(protectedResource=$protectedResource, failure=$failure)"

  companion object : DurableEntityType<OAuthAuthorization>(OAuthAuthorization::class, ::OAuthAuthorization) {
    private val protectedResourceAttr = requiredValue("protectedResource", Url.serializer())
    private val dynamicClientAttr = requiredRef<OAuthDynamicClientRegistration>("dynamicClient", RefFlags.CASCADE_DELETE_BY)
    private val accessTokenAttr = requiredRef<OAuthAccessTokenSecret>("accessToken", RefFlags.CASCADE_DELETE)
    private val issuedAtAttr = requiredValue("issuedAt", Long.serializer())
    private val failureAttr = optionalValue("failure", OAuthAuthorizationFailure.serializer())
    private val refreshRequestedAttr = requiredValue("refreshRequested", Boolean.serializer(), default = { false })

    context(_: ChangeScope)
    internal fun new(
      protectedResource: Url,
      dynamicClient: OAuthDynamicClientRegistration,
      accessToken: OAuthAccessTokenSecret,
    ): OAuthAuthorization = new {
      it[Durable.storageKeyAttr] = toolboxStorageKey
      it[protectedResourceAttr] = protectedResource
      it[dynamicClientAttr] = dynamicClient
      it[accessTokenAttr] = accessToken
      it[issuedAtAttr] = Clock.System.now().toEpochMilliseconds()
      it[refreshRequestedAttr] = false
    }

    /** Deletes every authorization, and with it its token. */
    context(_: ChangeScope)
    fun clearAll() {
      all().forEach { it.delete() }
    }
  }
}
