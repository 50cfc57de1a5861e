/*
 * Builds an OAuth2 client on top of OAuth2ClientImpl in which the token and refresh URLs are
 * authURL with fixed suffixes added, and the parameter names come from a companion-object table.
 * That table is filled once in the companion's initializer, so it is ready before any instance
 * reads it. The authorization, token-exchange and refresh steps each build their request parameter
 * map from the SecurityCodeProvider, whose state and code verifier are read at call time.
 */
package com.jetbrains.toolbox.accounts.oauth.client

/**
 * Each URL default is authURL plus a table entry, so tokenUrl is authURL followed by entry 0;
 * passing an explicit value replaces the whole URL rather than just the suffix.
 */
internal class ToolboxEnterpriseOAuth2Client(
  private val securityCodeProvider: SecurityCodeProvider,
  authURL: String,
  override val tokenUrl: String = authURL + encodedStrings[0],
  override val refreshUrl: String = authURL + encodedStrings[16],
  override val codeChallengeParamName: String = encodedStrings[8],
  override val contentType: String = encodedStrings[3],
) : OAuth2ClientImpl(authURL = authURL, securityCodeProvider = securityCodeProvider) {
  /**
   * Returns a new mutable map on each call, so the caller can add entries without affecting later
   * requests; the second entry carries the provider's current state.
   */
  override fun authParams(): MutableMap<String, String> =
    mutableMapOf(encodedStrings[2] to encodedStrings[17], encodedStrings[14] to securityCodeProvider.state)

  /**
   * The verifier and state are read when this runs, so they must still equal the values used when
   * the authorization request was built, as PKCE and the OAuth2 state check require.
   */
  override suspend fun getAccessTokenParams(code: String): Map<String, String> =
    mapOf(encodedStrings[5] to securityCodeProvider.codeVerifier,
          encodedStrings[1] to code,
          encodedStrings[9] to securityCodeProvider.state)

  /**
   * Refresh sends only the refresh token; state and verifier are not involved.
   */
  override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> =
    mapOf(encodedStrings[6] to refreshToken)

  override fun checkRedirectUri(redirectUri: String): Boolean {
    return true
  }

  companion object {
    /**
     * Eighteen slots, filled in order by the loop below and read by fixed index.
     */
    private val encodedStrings: Array<String>
    init {
      val strings = arrayOfNulls<String>(18)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 6
      var pos = -1
      // <editor-fold defaultstate="collapsed" desc="DECODING">
      // Each chunk is prefixed by its length; the second block is decoded with another key
      decoding@ while (true) {
        var key = 52
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondBlock = false
        while (true) {
          // Each chunk passes through xorChars and then decodeString with the current key, which
          // is 52 for the first block and 87 for the second.
          strings[index++] = decodeString(key, xorChars(chunk))
          pos += chunkLength
          if (secondBlock) {
            if (pos >= length) break@decoding
            // After the first chunk, each chunk's length is the char code stored at the position
            // just before it, so pos advances past that length marker first.
            chunkLength = data[pos].code
          } else {
            if (pos < length) {
              chunkLength = data[pos].code
              continue@decoding
            }
            data = ""
            length = data.length
            chunkLength = 8
            // pos starts at -1 so that the following pos++ lands on index 0.
            pos = -1
          }
          key = 87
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
     * Only a one-character string is changed, by XOR with SINGLE_CHAR_KEY; longer strings come
     * back unchanged.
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
     * Each char is XORed with w xor a value that repeats every 7 positions; for example, index 9
     * uses 9 % 7 = 2, which gives 116, so with w = 52 the mask is 52 xor 116 = 64. intern returns
     * the pooled instance.
     */
    private fun decodeString(w: Int, arr: CharArray): String {
      for (i in arr.indices) {
        val f = when (i % 7) {
          0 -> 2
          1 -> 15
          2 -> 116
          3 -> 15
          4 -> 60
          5 -> 38
          else -> 70
        }
        arr[i] = (arr[i].code xor  (w xor f)).toChar()
      }
      val b = String(arr)
      return b.intern()
    }
    private const val SINGLE_CHAR_KEY = 0x46
  }
}
