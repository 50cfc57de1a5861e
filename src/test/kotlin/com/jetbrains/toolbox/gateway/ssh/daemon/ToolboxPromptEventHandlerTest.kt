/*
 * Checks ToolboxPromptEventHandler, which turns the SSH daemon's prompt events into
 * SshPromptHandler calls and sends each answer through a callback. Each response is keyed by its
 * prompt id. The user fake answers passwords with a string built from the host, cancels
 * passphrases, refuses fingerprints, allows ssh-add and records each closed session. answersTo
 * feeds a sequence of events and collects every response sent back.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ToolboxPromptEventHandlerTest {
    private val closed = mutableListOf<String>()

    /**
     * The password answer embeds the prompt's host. The expected "secret-for-box" therefore proves
     * the host was passed through.
     */
    private val user = object : SshPromptHandler {
        override suspend fun handle(sessionId: String, prompt: SshPrompt.Password) = SshPromptAnswer.Auth.Answer("secret-for-${prompt.host}")
        override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase) = SshPromptAnswer.Auth.Cancel
        override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint) = SshPromptAnswer.Fingerprint.NO
        override suspend fun shouldAddKeyToSshAgent(keyPath: String) = true
        override suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String) = Unit
        override suspend fun reportError(sessionId: String, error: String) = Unit
        override suspend fun onAuthSessionClose(sessionId: String) { closed += sessionId }
    }

    /**
     * The list is returned by reference. runBlocking returns only after coroutines started in its
     * scope finish, so answers sent later still land in it.
     */
    private fun answersTo(vararg events: PromptEvent): List<PromptResponse> = runBlocking {
        val answers = mutableListOf<PromptResponse>()
        val handler = ToolboxPromptEventHandler(user, this)
        events.forEach { handler.handlePromptEvent(it) { answer -> answers += answer } }
        answers
    }

    @Test
    fun `each prompt the daemon raises gets the user's answer under its id, a cancel gets none`() {
        // One event of each request kind with ids p1 to p4, then a cancel for p5.
        val answers = answersTo(
            PromptEvent.PromptRequestEvent(PromptRequest.PasswordPrompt("p1", "Password:", "box")),
            PromptEvent.PromptRequestEvent(PromptRequest.PassphrasePrompt("p2", "Passphrase:", "/k")),
            PromptEvent.PromptRequestEvent(PromptRequest.FingerprintPrompt("p3", "Continue?", "box", "SHA256:x")),
            PromptEvent.PromptRequestEvent(PromptRequest.SshAddPrompt("p4", "/k")),
            PromptEvent.PromptCancelEvent(PromptCancel("p5")),
        )
        // A password gives kind "answer" with the text, and a cancelled passphrase gives kind
        // "cancel" with null. The refused fingerprint gives accept false, and ssh-add gives true.
        assertEquals(
            listOf(
                PromptResponse("p1", PromptAnswer.AuthAnswer("answer", "secret-for-box")),
                PromptResponse("p2", PromptAnswer.AuthAnswer("cancel", null)),
                PromptResponse("p3", PromptAnswer.FingerprintAnswer(accept = false)),
                PromptResponse("p4", PromptAnswer.SshAddAnswer(true)),
            ),
            answers.sortedBy { it.promptId },
        )
        // The cancel event sends no response and closes the session named by its id.
        assertEquals(listOf("p5"), closed)
    }
}
