/*
 * Keeps an OAuth access token for one protected resource as a keychain secret entity. Each new
 * token gets its own account id under a service id built from the resource URL.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.app.keychain.KeychainSecret
import com.jetbrains.app.keychain.KeychainSecretEntityType
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import io.ktor.http.Url

internal class OAuthAccessTokenSecret(eid: EID) :
  KeychainSecret<OAuthAccessToken>(eid, OAuthAccessTokenSecret) {
  companion object : KeychainSecretEntityType<OAuthAccessTokenSecret, OAuthAccessToken>(
    OAuthAccessTokenSecret::class.qualifiedName!!,
    ::OAuthAccessTokenSecret,
    OAuthAccessToken.serializer()
  ) {
    context(_: ChangeScope)
    fun new(
      protectedResource: Url,
      accessToken: OAuthAccessToken
    ): OAuthAccessTokenSecret {
      val serviceId = "OAuth Authorization $protectedResource"
      // Treats the last stored secret for this service as the one with the highest account id, and
      // adds the new token beside it rather than replacing it.
      val existingAuthorization = entities(serviceId).lastOrNull()
      // Account ids are decimal strings counted from 0. With no existing secret the id is "0", and
      // if the last one is "2" the new one is "3".
      val nextAccountId = if (existingAuthorization == null) 0 else existingAuthorization.accountId.toInt() + 1

      return newSecret(
        storageKey = toolboxStorageKey,
        serviceId = serviceId,
        accountId = nextAccountId.toString(),
        secretValue = accessToken
      )
    }
  }
}
