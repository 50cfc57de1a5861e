/*
 * Does the same work as the Space token manager, but for ToolboxEnterpriseAccount. Tokens use
 * OauthSecureToken's serializer, and refreshed tokens are merged into the stored one. Each state
 * change rebuilds the account with a copied userInfo and passes it to updateFun, carrying provider
 * and active over unchanged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

/**
 * Keychain and client are passed by name to TokenManager; only updateFun is kept by this class.
 */
class ToolboxEnterpriseTokenManager(
  keychain: Keychain,
  client: CachedValue<OAuth2Client>,
  private val updateFun: (ToolboxEnterpriseAccount) -> Unit
) : TokenManager<ToolboxEnterpriseAccount, OauthSecureToken>(
  keychain = keychain,
  client = client
) {
  override val serializer: KSerializer<OauthSecureToken>
    get() = OauthSecureToken.serializer()

  override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token): OauthSecureToken {
    return oldToken.updateFrom(newToken)
  }

  override fun markTokenExpired(account: ToolboxEnterpriseAccount, expired: Boolean) {
    // If the flag already matches, nothing is rebuilt or reported.
    if (account.userInfo.tokenExpired != expired) {
      updateFun(
        ToolboxEnterpriseAccount(
          account.provider,
          account.active,
          account.userInfo.copy(tokenExpired = expired),
        )
      )
    }
  }

  /**
   * Reports a rebuilt account on every call, with no change check, and stores a null
   * refreshExpiresIn as given.
   */
  override fun updateRefreshTimestamp(account: ToolboxEnterpriseAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
    updateFun(
      ToolboxEnterpriseAccount(
        account.provider,
        account.active,
        account.userInfo.copy(
          lastRefreshedAt = lastRefreshedAt,
          refreshExpiresIn = refreshExpiresIn
        )
      )
    )
  }
}
