/*
 * Turns SSH prompt events from a daemon into user dialogs and builds the replies sent back.
 * handlePromptEvent routes each event: errors are stored or shown, requests open a dialog raced
 * against a cancellation signal, and cancel events complete that signal. errorState carries an
 * auth error message until the next authentication dialog consumes it, so the error event must
 * arrive before the request it belongs to. ongoingRequests holds a cancellation deferred for each
 * pending prompt id, added and removed by withCancellation.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

internal class DaemonPromptHandler(private val id: DevEnvironmentId, private val dialogManager: DialogManager) {

    /**
     * Daemon auth errors are sent in a separate event than handling the new authentication request event
     * but the UI must be updated in the same dialog that displays the prompt, so we store the error, and it will be used
     * in the next auth prompt handling step.
     */
    private val errorState = MutableStateFlow<String?>(null)

    /**
     * Keep track of ongoing requests, so we can detect prompt cancellation events
     */
    private val ongoingRequests = MutableStateFlow<Map<String, CompletableDeferred<Unit>>>(emptyMap())

    /**
     * Error events, cancel events and requests that lose to a cancellation all return null, so
     * only an answered request yields a PromptResponse.
     */
    suspend fun handlePromptEvent(promptEvent: PromptEvent): PromptResponse? {
        return when (promptEvent) {
            is PromptEvent.PromptErrorEvent -> {
                handleError(promptEvent.error)
                null
            }

            is PromptEvent.PromptRequestEvent -> {
                handlePrompt(promptEvent.request)?.let { PromptResponse(it.first, it.second) }
            }

            is PromptEvent.PromptCancelEvent -> {
                // Waits for the request to be registered, then signals its cancellation
                ongoingRequests.firstOrNull { requests ->
                    val cancellation = requests[promptEvent.promptId] ?: return@firstOrNull false
                    cancellation.complete(Unit)
                    // Returning true makes firstOrNull stop collecting the state flow; until a map
                    // containing the id is emitted, this call stays suspended.
                    true
                }

                null
            }
        }
    }

    private suspend fun handleError(error: PromptError) {
        when (error) {
            is PromptError.AuthError -> {
                // Overwrites any message not yet consumed, so only the latest auth error reaches
                // the next dialog.
                errorState.value = error.message
            }

            is PromptError.SshAddError -> {
                dialogManager.showSshAddFailureDialog(error.keyPath, error.error)
            }
        }
    }

    /**
     * Starts the producer in a child coroutine, registers a fresh deferred under promptId, and
     * lets select return whichever finishes first: the producer's result, or null once a cancel
     * event completes the deferred.
     */
    private suspend fun <T> withCancellation(promptId: String, producer: suspend () -> T): T? = coroutineScope {
        val producerResponse = async { producer() }
        val cancellation = CompletableDeferred<Unit>()

        // A request reusing an existing promptId replaces the earlier entry, so a cancel event
        // then targets the newer request.
        ongoingRequests.update { cache ->
            cache + (promptId to cancellation)
        }

        try {
            select<T?> {
                producerResponse.onAwait { result -> result }
                cancellation.onAwait { null }
            }
        } finally {
            // Runs on every exit path, including cancellation of the caller, so no entry outlives
            // its request and a later cancel event cannot complete a stale deferred.
            ongoingRequests.update { cache ->
                cache - promptId
            }
            cancellation.cancel()
            // Without this, coroutineScope would keep waiting for the still-open dialog after the
            // cancellation branch won the select.
            producerResponse.cancel()
        }
    }

    private suspend fun handlePrompt(prompt: PromptRequest): Pair<String, PromptAnswer>? {
        return when (prompt) {
            is PromptRequest.FingerprintPrompt -> withCancellation(prompt.promptId) {
                val response = dialogManager.showSshFingerprintConfirmationDialog(prompt.originalPrompt, prompt.host, prompt.fingerprint)

                prompt.promptId to (PromptAnswer.FingerprintAnswer(response))
            }

            is PromptRequest.GenericPrompt -> withCancellation(prompt.promptId) { prompt.promptId to handleAuth(prompt.originalPrompt) }
            is PromptRequest.PassphrasePrompt -> withCancellation(prompt.promptId) { prompt.promptId to handleAuth(prompt.originalPrompt) }
            is PromptRequest.PasswordPrompt -> withCancellation(prompt.promptId) { prompt.promptId to handleAuth(prompt.originalPrompt) }
            is PromptRequest.SshAddPrompt -> withCancellation(prompt.promptId) { prompt.promptId to handleSshAdd(prompt.keyPath) }
        }
    }

    suspend fun handleAuth(prompt: String): PromptAnswer {
        // Reading and clearing in one atomic step means a stored error is shown in exactly one
        // dialog.
        val error = errorState.getAndUpdate { null }
        val response = getWithSingleUseAuthDialog(prompt, error)

        // The result maps to an action name plus a value, for example Answer("pw") becomes
        // AuthAnswer("answer", "pw") and Skip becomes AuthAnswer("skip", "").
        val action = when (response) {
            is AuthenticationDialogResult.Answer -> "answer"
            AuthenticationDialogResult.Cancel -> "cancel"
            AuthenticationDialogResult.Skip -> "skip"
        }

        val value = when (response) {
            is AuthenticationDialogResult.Answer -> response.answer
            AuthenticationDialogResult.Cancel -> ""
            AuthenticationDialogResult.Skip -> ""
        }

        return PromptAnswer.AuthAnswer(action, value)
    }

    suspend fun handleSshAdd(keyPath: String): PromptAnswer.SshAddAnswer {
        val res = dialogManager.showSshAgentAdditionConfirmationDialog(keyPath)

        return PromptAnswer.SshAddAnswer(res)
    }

    private suspend fun getWithSingleUseAuthDialog(prompt: String, error: String?): AuthenticationDialogResult {
        val dialog = dialogManager.showAuthenticationDialog(id.environmentId, SingleStateFlow(prompt), SingleStateFlow(error))
        return try {
            dialog.request()
        } finally {
            // NonCancellable lets close still run when this coroutine was cancelled, as happens
            // when withCancellation cancels the producer after a cancel event.
            withContext(NonCancellable) { dialog.close() }
        }
    }
}
