/*
 * Bridges prompt events received from the daemon to a local SSH prompt handler and sends the
 * handler's decisions back as responses. Each event is dispatched on the connection's coroutine
 * scope. Cancel and error events only notify the handler. Request events are converted to handler
 * prompt types, awaited, and the answers mapped back through the private toDto extensions before
 * being passed to the sink.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.client.ssh.PromptEventHandler
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError.AuthError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError.SshAddError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent.PromptCancelEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent.PromptErrorEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent.PromptRequestEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest.FingerprintPrompt
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest.GenericPrompt
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest.PassphrasePrompt
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest.PasswordPrompt
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest.SshAddPrompt
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.SshPrompt.Fingerprint
import com.jetbrains.app.daemon.openssh.SshPrompt.Passphrase
import com.jetbrains.app.daemon.openssh.SshPrompt.Password
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; all user interaction is delegated to promptHandler, and all work runs
 * in connectionScope, so cancelling that scope stops pending prompts.
 */
internal class ToolboxPromptEventHandler(
    private val promptHandler: SshPromptHandler,
    private val connectionScope: CoroutineScope,
) : PromptEventHandler {
    /**
     * Returns as soon as the coroutine is launched, before any answer exists; the sink is invoked
     * later from that coroutine.
     */
    override fun handlePromptEvent(
        promptEvent: PromptEvent,
        sink: suspend (PromptResponse) -> Unit,
    ) {
        // Each event gets its own coroutine, so responses to different prompts may reach the sink
        // in any order and must be matched by promptId.
        connectionScope.launch {
            val response =
                when (promptEvent) {
                    is PromptCancelEvent -> {
                        promptHandler.onAuthSessionClose(promptEvent.cancel.promptId)
                        // A cancel needs no reply, so the coroutine exits here and sink is never
                        // called.
                        return@launch
                    }

                    is PromptErrorEvent -> {
                        when (val error = promptEvent.error) {
                            is AuthError -> promptHandler.reportError(error.promptId, error.message)
                            is SshAddError -> promptHandler.notifyAddKeyToAgentFailed(error.keyPath, error.error)
                        }
                        // Errors are one-way notifications; returning skips the sink just like a
                        // cancel.
                        return@launch
                    }

                    is PromptRequestEvent -> {
                        when (val request = promptEvent.request) {
                            is FingerprintPrompt -> {
                                promptHandler
                                    .handle(
                                        request.promptId,
                                        Fingerprint(
                                            request.originalPrompt,
                                            request.host,
                                            request.fingerprint
                                        )
                                    )
                                    .let { answer -> answer.toDto(request.promptId) }
                            }

                            is GenericPrompt -> {
                                // A generic prompt reuses the passphrase prompt type, with null as
                                // the key path because the request carries none.
                                promptHandler
                                    .handle(request.promptId, Passphrase(request.originalPrompt, null))
                                    .let { answer -> answer.toDto(request.promptId) }
                            }

                            is PassphrasePrompt -> {
                                promptHandler
                                    .handle(
                                        request.promptId,
                                        Passphrase(request.originalPrompt, request.privateKeyPath)
                                    )
                                    .let { answer -> answer.toDto(request.promptId) }
                            }

                            is PasswordPrompt -> {
                                promptHandler
                                    .handle(request.promptId, Password(request.originalPrompt, request.host))
                                    .let { answer -> answer.toDto(request.promptId) }
                            }

                            is SshAddPrompt -> {
                                // Unlike the other requests, this needs no toDto mapping: the
                                // handler's boolean result is wrapped directly as the answer.
                                PromptResponse(
                                    request.promptId,
                                    PromptAnswer.SshAddAnswer(
                                        promptHandler.shouldAddKeyToSshAgent(request.keyPath)
                                    )
                                )
                            }
                        }
                    }
                }

            // Reached only for request events; every branch of the inner when yields a response.
            sink(response)
        }
    }
}

/**
 * Only YES maps to accept = true; every other fingerprint answer is sent as a rejection.
 */
private fun SshPromptAnswer.Fingerprint.toDto(promptId: String) =
    PromptResponse(
        promptId,
        PromptAnswer.FingerprintAnswer(accept = this == SshPromptAnswer.Fingerprint.YES),
    )

/**
 * Encodes the outcome as a string kind. Only an Answer carries a value; for example, Skip becomes
 * AuthAnswer("skip", null).
 */
private fun SshPromptAnswer.Auth.toDto(promptId: String) =
    PromptResponse(
        promptId,
        when (this) {
            is SshPromptAnswer.Auth.Answer -> PromptAnswer.AuthAnswer("answer", value)
            SshPromptAnswer.Auth.Cancel -> PromptAnswer.AuthAnswer("cancel", null)
            SshPromptAnswer.Auth.Skip -> PromptAnswer.AuthAnswer("skip", null)
        },
    )
