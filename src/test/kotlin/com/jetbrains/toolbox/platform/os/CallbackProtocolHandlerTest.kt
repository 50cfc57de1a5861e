package com.jetbrains.toolbox.platform.os

import com.jetbrains.toolbox.platform.os.protocolHandler.CallbackProtocolHandler
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class CallbackProtocolHandlerTest {
    @Test
    fun `a link back completes the waiting callback with its parameters`() = runBlocking {
        val handler = CallbackProtocolHandler()
        val links = CallbackProtocolHandler.Impl(handler)
        val link = URI("jetbrains://toolbox/callback/authorization/code?code=abc&state=s1")

        // No callback is waiting yet, so the link is refused.
        assertFalse(links.canHandle(link))
        val parameters = handler.awaitCallback("authorization/code") {
            // Even while awaitCallback runs its block, a link for a different path is still
            // refused.
            assertFalse(links.canHandle(URI("jetbrains://toolbox/callback/other")))
            links.handle(link)
        }

        assertEquals("abc", parameters["code"])
        assertEquals("s1", parameters["state"])
    }
}
