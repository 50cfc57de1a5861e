/*
 * Supplies the parameter maps and a client-authentication value for an OAuth2 authorization-code
 * flow, on top of OAuth2ClientImpl. The client id and scopes are fixed from the companion's
 * strings table. The redirect URI comes from the caller and is the only one checkRedirectUri
 * accepts. Authorization and access-token requests read state from the shared
 * securityCodeProvider, and the access-token request also reads codeVerifier, both at call time.
 * Refresh requests carry only the refresh token and client id.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import java.util.Base64

class SpaceOAuth2Client(
        val redirectUri: String,
        override val tokenUrl: String,
        override val refreshUrl: String = tokenUrl,
        private val securityCodeProvider: SecurityCodeProvider,
        authUrl: String
) : OAuth2ClientImpl(authUrl, strings[21], securityCodeProvider) {
    /**
     * Unlike redirectUri, the client id and scopes are not constructor parameters.
     */
    private val clientId = strings[12]
    private val scopes = listOf(strings[16], strings[26])

    override fun authParams(): Map<String, String> {
        // Holds six entries; the scopes are joined with a table separator and the last pair is
        // fixed.
        return  mutableMapOf(
                strings[0] to clientId,
                strings[14] to redirectUri,
                strings[8] to strings[27],
                strings[5] to securityCodeProvider.state,
                strings[32] to scopes.joinToString(strings[6]),
                strings[28] to strings[24]
        )
    }

    /**
     * Base64.getEncoder uses the standard alphabet with padding.
     */
    private val encoder = Base64.getEncoder()

    override suspend fun getAccessTokenParams(code: String): Map<String, String> {
        return mapOf(
            strings[2] to strings[15],
            strings[17] to redirectUri,
            strings[0] to clientId,
            strings[10] to securityCodeProvider.codeVerifier,
            strings[19] to code,
            strings[30] to securityCodeProvider.state
        )
    }

    override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> {
        return mapOf(
            strings[13] to strings[7],
            strings[3] to refreshToken,
            strings[25] to clientId
        )
    }
    override fun auth(): String {
        // Two table entries are joined, encoded as UTF-8, Base64-encoded and prefixed with a third
        // entry; a 3-byte join gives 4 Base64 chars.
        val auth = strings[23] + strings[1]
        return strings[20] + encoder.encode(auth.toByteArray(Charsets.UTF_8)).toString(Charsets.UTF_8)
    }

    override fun checkRedirectUri(redirectUri: String): Boolean {
        // Exact equality with the constructor value only.
        return redirectUri == this.redirectUri
    }

    companion object {
        /**
         * Its size is fixed at 35 in init, so every index used above must stay below that.
         */
        private val strings: Array<String>

        // Decodes the encrypted string table: two data blocks, each split into length-prefixed chunks.
        init {
            val table = arrayOfNulls<String>(35)
            var count = decodeAll(table, 0, "", 8, 9)
            // The second block starts at the index the first returned and uses key 114 instead of
            // 8.
            count = decodeAll(table, count, "", 114, 11)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * A length-prefixed chunk reader: the first chunk has firstLength chars, and each later
         * chunk's length is the code of the char before it. Each decoded chunk fills table[count],
         * and the next free index is returned.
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
            // Only one-char chunks get this extra XOR with 0x26.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 33
                    1 -> 55
                    2 -> 32
                    3 -> 88
                    4 -> 85
                    5 -> 46
                    else -> 38
                }
                // Each char is XORed with key xor the salt for its position modulo 7; with key 8
                // at index 0 that is 8 xor 33.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
