/*
 * Adapts TokenManager to JetBrains accounts by supplying the serializer for the secure token kept
 * in the keychain, and by turning expiry and refresh events into new JetBrainsAccount values
 * handed to updateFun. Accounts are never changed in place: each update copies userInfo and
 * rebuilds the account with the same provider. The OAuth2 client is held as a CachedValue and
 * awaited only when the manual auth URL is requested. A companion table is filled once in its
 * initializer.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

/**
 * updateFun is the only route by which account changes made here leave this class.
 */
internal class JetBrainsAccountTokenManager(
  keychain: Keychain, private val client: CachedValue<JbaOAuth2Client>, private val updateFun: (JetBrainsAccount) -> Unit
) : TokenManager<JetBrainsAccount, JetBrainsAccountSecureToken>(keychain, client) {
  override fun getSerializer(): KSerializer<JetBrainsAccountSecureToken> = JetBrainsAccountSecureToken.serializer()
  override fun markTokenExpired(account: JetBrainsAccount, expired: Boolean) {
    // Returning early when the flag already matches means that marking an account expired twice
    // calls updateFun only once.
    if (account.userInfo.tokenExpired == expired) return
    updateFun(JetBrainsAccount(account.userInfo.copy(tokenExpired = expired), account.provider))
  }

  override fun updateRefreshTimestamp(account: JetBrainsAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
    // A successful refresh also clears tokenExpired, and refreshExpiresIn is stored as given,
    // including null.
    val updatedAccount = JetBrainsAccount(
      account.userInfo.copy(tokenExpired = false, lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn), account.provider
    )
    updateFun.invoke(updatedAccount)
  }

  /**
   * How the fields are merged is decided entirely by JetBrainsAccountSecureToken.updateFrom.
   */
  override fun updateToken(oldToken: JetBrainsAccountSecureToken, newToken: OAuth2Token): JetBrainsAccountSecureToken =
    oldToken.updateFrom(newToken)

  /**
   * Suspends until the cached client is available; the !! throws NullPointerException if await
   * yields null.
   */
  suspend fun getManualAuthUrl(): String = client.await()!!.manualAuthUrl

  companion object {
    private val encodedStrings: Array<String>
    init {
      // Eight slots, filled in order by the loop below.
      val strings = arrayOfNulls<String>(8)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 47
      var pos = -1
      // <editor-fold defaultstate="collapsed" desc="DECODING">
      // Each chunk is prefixed by its length; the second block is decoded with another key
      decoding@ while (true) {
        var key = 6
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondBlock = false
        while (true) {
          // The key is 6 for the first block and 91 for the second.
          strings[index++] = decodeString(key, xorChars(chunk))
          pos += chunkLength
          if (secondBlock) {
            if (pos >= length) break@decoding
            // Each later chunk's length is the char code at the position that precedes it.
            chunkLength = data[pos].code
          } else {
            if (pos < length) {
              chunkLength = data[pos].code
              continue@decoding
            }
            data = ""
            length = data.length
            chunkLength = 8
            pos = -1
          }
          key = 91
          pos++
          chunk = data.substring(pos, pos + chunkLength)
          secondBlock = true
        }
      }
      // </editor-fold>
      @Suppress("UNCHECKED_CAST")
      val decoded = strings as Array<String>
      encodedStrings = decoded
    }

    /**
     * Only a one-character string is XORed with SINGLE_CHAR_KEY; other strings are returned
     * unchanged.
     */
    private fun xorChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor SINGLE_CHAR_KEY).toChar()
        return chars
      }
      return chars
    }

    /**
     * The mask is w xor a value that cycles every 7 positions; for example, index 0 with w = 6
     * gives 6 xor 18 = 20.
     */
    private fun decodeString(w: Int, arr: CharArray): String {
      for (i in arr.indices) {
        val f = when (i % 7) {
          0 -> 18
          1 -> 98
          2 -> 5
          3 -> 46
          4 -> 72
          5 -> 71
          else -> 11
        }
        arr[i] = (arr[i].code xor  (w xor f)).toChar()
      }
      val b = String(arr)
      return b.intern()
    }
    private const val SINGLE_CHAR_KEY = 0xb
  }
}
