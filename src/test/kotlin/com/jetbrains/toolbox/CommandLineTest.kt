/*
 * Checks how command-line arguments become an enterprise auth request and when that makes the
 * start headless.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CommandLineTest {
    @Test
    fun `an enterprise auth request needs all three values and makes the start headless`() {
        // All three enterprise values plus the require-new-token flag give a request whose last
        // field is true, and having a request is enough to make the start headless.
        val full = CommandLine(arrayOf("--enterprise-auth-token", "t", "--enterprise-auth-callback", "http://cb", "--enterprise-auth-callback-token", "c", "--enterprise-require-new-token"))
        assertEquals(EnterpriseIntelliJAuthRequest("t", "http://cb", "c", true), full.enterpriseAuthRequest)
        assertTrue(full.isHeadless())

        // Without the callback token no request is built, so isHeadless stays false.
        val partial = CommandLine(arrayOf("--enterprise-auth-token", "t", "--enterprise-auth-callback", "http://cb"))
        assertNull(partial.enterpriseAuthRequest)
        assertFalse(partial.isHeadless())
        assertTrue(CommandLine(arrayOf("--daemon-for-ide", "42")).isHeadless())
    }
}
