/*
 * Builds the request parameters an OAuth2 authorization-code flow needs, on top of
 * OAuth2ClientImpl. Constructor defaults give the scopes, a redirect URI joined from four table
 * entries, and a separate manual redirect URI. Every key and fixed value comes from the
 * companion's strings table, which is filled once when the companion initializes. The
 * authorization and access-token maps read state, and the access-token map also reads
 * codeVerifier, from the shared securityCodeProvider at call time.
 */
package com.jetbrains.toolbox.accounts.oauth.client

class JbaOAuth2Client(
        authUrl: String,
        private val clientId: String,
        private val scopes: List<String> = listOf(strings[12], strings[29], strings[11], strings[17]),
        private val redirectUri: String = listOf(strings[32], strings[24], strings[0], strings[21]).joinToString(""),
        private val manualRedirectUri: String = strings[2],
        override val tokenUrl: String,
        override val refreshUrl: String = tokenUrl,
        private val securityCodeProvider: SecurityCodeProvider
) : OAuth2ClientImpl(authUrl, strings[30], securityCodeProvider) {
    /**
     * A getter, so each read calls getAuthUrl again with one extra entry mapping a table key to
     * manualRedirectUri.
     */
    val manualAuthUrl: String
        get() = getAuthUrl(mapOf(strings[14] to manualRedirectUri))

    /**
     * A fresh map is built on each call. The scopes become one value joined by a table separator,
     * so two scopes a and b give a, separator, b.
     */
    override fun authParams(): Map<String, String> = mutableMapOf(
            strings[4] to clientId,
            strings[19] to redirectUri,
            strings[20] to strings[5],
            strings[18] to securityCodeProvider.state,
            strings[31] to scopes.joinToString(strings[27])
    )

    override fun checkRedirectUri(redirectUri: String): Boolean {
        // Plain case-sensitive equality against either configured URI; anything else is rejected.
        return redirectUri == this.redirectUri || redirectUri == manualRedirectUri
    }

    override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> {
        return mapOf(
            strings[3] to strings[13],
            strings[14] to redirectUri,
            strings[25] to clientId,
            strings[7] to refreshToken
        )
    }

    /**
     * Sends the same redirectUri and state as authParams, plus codeVerifier, so all three are
     * whatever the provider holds when this runs.
     */
    override suspend fun getAccessTokenParams(code: String): Map<String, String> {
        return mapOf(
            strings[35] to strings[23],
            strings[14] to redirectUri,
            strings[25] to clientId,
            strings[26] to securityCodeProvider.codeVerifier,
            strings[22] to code,
            strings[10] to securityCodeProvider.state
        )
    }

    companion object {
        /**
         * Its size is fixed at 36 in init, so every index used above must stay below that.
         */
        private val strings: Array<String>

        // Decodes the encrypted string table: two data blocks, each split into length-prefixed chunks.
        init {
            val table = arrayOfNulls<String>(36)
            var count = decodeAll(table, 0, "", 9, 4)
            // The second block resumes writing at the index where the first block stopped, so
            // numbering runs across both blocks.
            count = decodeAll(table, count, "", 61, 10)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * The first chunk is firstLength chars long. Each later chunk follows one char whose code
         * gives its length. For example, 4 chars, then a char with code 3, then 3 chars yields two
         * entries. The method returns the next free index.
         */
        private fun decodeAll(table: Array<String?>, start: Int, data: String, key: Int, firstLength: Int): Int {
            var count = start
            var chunkLength = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, mask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) {
                    return count
                }
                chunkLength = data[index].code
                index++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char chunks get this extra XOR before decode; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt depends on the position modulo 7, so the pattern repeats every seven
                // chars; index 8 uses salt 98.
                val salt = when (i % 7) {
                    0 -> 26
                    1 -> 98
                    2 -> 9
                    3 -> 82
                    4 -> 88
                    5 -> 83
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
