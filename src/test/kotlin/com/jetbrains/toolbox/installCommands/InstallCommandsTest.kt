/*
 * Checks that an installer's command list, a Base64-encoded JSON array, is parsed into commands
 * and that each command reaches its handler in list order. The tbe entry goes to the JoinTbe
 * handler and the cwm entry to the public join handler; the session handler fails the test if it
 * is called. Input that is not Base64, or an entry of unknown type, makes create return null.
 */
package com.jetbrains.toolbox.installCommands

import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class InstallCommandsTest {
    @Test
    fun `an installer's command list is read and each command reaches its handler in order`() {
        val handled = mutableListOf<Any>()
        val handlers = InstallCommandHandlers(
            object : JoinTbeCommandHandler { override suspend fun join(configUrl: String) { handled += InstallCommand.JoinTbe(configUrl) } },
            object : JoinCwmInTbeCommandHandler { override suspend fun join(sessionId: String) { error("unexpected") } },
            object : JoinPublicCwmCommandHandler { override suspend fun join(joinLink: String) { handled += InstallCommand.JoinPublicCwm(joinLink) } },
            CoroutineScope(Dispatchers.Default),
        )
        val encoded = Base64.getEncoder().encodeToString(
            """[{"type": "tbe", "url": "https://tbe.local/config"}, {"type": "cwm", "url": "https://cwm.local/join"}]""".toByteArray())

        // The list is checked right after handle returns, so the test relies on handle having run
        // both handlers by then.
        handlers.handle(InstallCommandFactory().create(encoded)!!, true)

        assertEquals<List<Any>>(listOf(InstallCommand.JoinTbe("https://tbe.local/config"), InstallCommand.JoinPublicCwm("https://cwm.local/join")), handled)
        assertNull(InstallCommandFactory().create("not base64!"))
        assertNull(InstallCommandFactory().create(Base64.getEncoder().encodeToString("""[{"type": "x"}]""".toByteArray())))
    }
}
