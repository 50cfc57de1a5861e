/*
 * Checks that blurTokens joins the arguments with single spaces and masks the value after each of
 * the two token flags, while the callback URL stays readable.
 */
package com.jetbrains.toolbox.common

import kotlin.test.Test
import kotlin.test.assertEquals

class BlurTokensTest {
    @Test
    fun `token values never reach the log, the rest of the command line does`() {
        assertEquals(
            "--enterprise-auth-token ***** --enterprise-auth-callback http://cb --enterprise-auth-callback-token *****",
            blurTokens(arrayOf("--enterprise-auth-token", "abc", "--enterprise-auth-callback", "http://cb", "--enterprise-auth-callback-token", "def")),
        )
        // A token flag at the very end has no value to mask, so it is kept and nothing is added.
        assertEquals("--minimize --enterprise-auth-token", blurTokens(arrayOf("--minimize", "--enterprise-auth-token")))
    }
}
