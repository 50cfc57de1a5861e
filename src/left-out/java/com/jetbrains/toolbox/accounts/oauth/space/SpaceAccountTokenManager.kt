/*
 * Adapts the generic TokenManager to Space accounts by passing the keychain and client up to it
 * and serializing tokens with OauthSecureToken's serializer. A refreshed OAuth2Token is merged
 * into the stored token. Account state is never changed in place: each change builds a new
 * SpaceAccount with a copied userInfo and hands it to updateFun.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

/**
 * Manager for space account oAuth2 tokens [OAuth2Token]
 */
class SpaceAccountTokenManager(
  keychain: Keychain,
  client: CachedValue<OAuth2Client>,
  private val updateFun: (SpaceAccount) -> Unit,
) : TokenManager<SpaceAccount, OauthSecureToken>(keychain, client) {

  override val serializer: KSerializer<OauthSecureToken>
    get() = OauthSecureToken.serializer()

  override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token): OauthSecureToken {
    // The result comes from the stored token's updateFrom, not from newToken alone.
    return oldToken.updateFrom(newToken)
  }

  override fun markTokenExpired(account: SpaceAccount, expired: Boolean) {
    // updateFun is only called when the flag actually changes, so repeated marks with the same
    // value produce no account update.
    if (account.userInfo.tokenExpired != expired) {
      updateFun(
        SpaceAccount(
          account.userInfo.copy(tokenExpired = expired),
          account.provider
        )
      )
    }
  }

  /**
   * updateFun is called every time, even if the values match; a null refreshExpiresIn replaces any
   * stored value with null.
   */
  override fun updateRefreshTimestamp(account: SpaceAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
    updateFun(
      SpaceAccount(
        account.userInfo.copy(
          lastRefreshedAt = lastRefreshedAt,
          refreshExpiresIn = refreshExpiresIn
        ),
        account.provider
      )
    )
  }
}
