/*
 * Answers askpass prompts by routing each one to the SshPromptHandler registered for the run's
 * session id. A caller registers a session with createSession and reports auth methods and errors
 * against it while ssh runs. It ends the session with closeSession, which also notifies the
 * handler. handleAskpass may run before the session exists, so it waits on the sessions StateFlow
 * for up to SESSION_AWAIT_TIMEOUT. It then parses the prompt with SshPromptParser and turns the
 * handler's answer into the string askpass returns.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("SshAuthenticationManager")

/**
 * How long to wait for a session: thirty seconds.
 */
internal val SESSION_AWAIT_TIMEOUT = 30.seconds

/**
 * Keeps one authentication session per `ssh` (or `ssh-add`) run, keyed by the run's id, and answers the askpass
 * helper's questions for it through the session's prompt handler.
 */
class SshAuthenticationManager : AskpassHandler {
    private class Session(
        val connectionId: SshConnectionId,
        val promptHandler: SshPromptHandler,
        val isPasswordAuthExpected: Boolean,
    ) {
        val authMethods = mutableListOf<String>()
    }

    /**
     * The map itself is immutable and replaced whole through update, so each change emits a new
     * value that the first call in handleAskpass can observe.
     */
    private val sessions = MutableStateFlow<Map<String, Session>>(emptyMap())

    fun createSession(id: String, connectionId: SshConnectionId, promptHandler: SshPromptHandler, isPasswordAuthExpected: Boolean) {
        // A second call with the same id replaces the earlier session without calling its
        // onAuthSessionClose.
        sessions.update { it + (id to Session(connectionId, promptHandler, isPasswordAuthExpected)) }
    }

    fun registerAuthMethod(id: String, method: String) {
        // An id with no session is ignored, as it is in reportError.
        sessions.value[id]?.authMethods?.add(method)
    }

    suspend fun reportError(id: String, message: String) {
        sessions.value[id]?.promptHandler?.reportError(id, message)
    }

    fun reportAskpassRequest(id: String) {
        LOG.info("Askpass requested in session $id")
    }

    suspend fun closeSession(id: String) {
        val session = sessions.value[id] ?: return
        // Removal comes before the callback, so a later closeSession for the same id returns at
        // the lookup instead of notifying the handler twice.
        sessions.update { it - id }
        session.promptHandler.onAuthSessionClose(id)
    }

    override suspend fun handleAskpass(sessionId: String, prompt: String): String? {
        // If the prompt arrives before createSession, first suspends until the map holds the id.
        // After thirty seconds without it, withTimeoutOrNull gives null and the prompt goes
        // unanswered.
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) { sessions.first { sessionId in it } }?.get(sessionId) ?: run {
            LOG.warn("No authentication session $sessionId for an askpass prompt")
            return null
        }
        // Any exception from the parser is caught and becomes no answer.
        val parsed = runCatching { SshPromptParser.parse(prompt) }.getOrElse {
            LOG.warn("Unrecognized askpass prompt in session $sessionId")
            return null
        }
        // Only logged; the handler is still asked.
        if (parsed is SshPrompt.Password && !session.isPasswordAuthExpected) {
            LOG.info("Password prompt in session $sessionId of ${session.connectionId} while password authentication is not expected")
        }
        return when (parsed) {
            is SshPrompt.Password -> session.promptHandler.handle(sessionId, parsed).toAskpassAnswer()
            is SshPrompt.Passphrase -> session.promptHandler.handle(sessionId, parsed).toAskpassAnswer()
            is SshPrompt.Fingerprint -> when (session.promptHandler.handle(sessionId, parsed)) {
                // The fingerprint answer reaches ssh as the literal word "yes" or "no".
                SshPromptAnswer.Fingerprint.YES -> "yes"
                SshPromptAnswer.Fingerprint.NO -> "no"
            }
        }
    }

    /** Skipping answers empty, which `ssh` takes as no password; cancelling leaves the question unanswered. */
    private fun SshPromptAnswer.Auth.toAskpassAnswer(): String? = when (this) {
        is SshPromptAnswer.Auth.Answer -> value
        SshPromptAnswer.Auth.Skip -> ""
        SshPromptAnswer.Auth.Cancel -> null
    }
}
