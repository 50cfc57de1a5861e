/*
 * Checks the values a login attempt carries. The PKCE verifier must be 43 to 128 URL-safe
 * characters, and its challenge must be the unpadded Base64url SHA-256 digest of it. Two attempts
 * must differ in both state and verifier. A redirect is parsed into a decoded state, a decoded
 * code, and the redirect URI without its query.
 */
package com.jetbrains.toolbox.accounts.oauth

import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class OAuth2CodeFlowTest {
    @Test
    fun `each login attempt gets its own state and an S256 challenge of its verifier`() {
        val first = SecurityCodeProvider()
        val second = SecurityCodeProvider()
        assertTrue(first.codeVerifier.length in 43..128 && first.codeVerifier.all { it.isLetterOrDigit() || it in "-_" })
        val expected = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(first.codeVerifier.toByteArray()))
        assertEquals(expected, first.codeChallenge)
        assertNotEquals(first.state, second.state)
        assertNotEquals(first.codeVerifier, second.codeVerifier)
    }

    @Test
    fun `the redirect gives code, state and the redirect uri without its query`() {
        val response = URI("jetbrains://toolbox/jba/auth?state=s%201&code=a%2Bb").toOAuthResponse()
        assertEquals(OAuth2Response("s 1", "a+b", "jetbrains://toolbox/jba/auth"), response)
        // A redirect that carries neither code nor state, such as an error answer, makes parsing
        // throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { URI("jetbrains://toolbox/jba/auth?error=access_denied").toOAuthResponse() }
    }
}
