/*
 * Serializable messages the daemon and client exchange on an SSH event socket: failures, process
 * lifecycle and the authentication prompt exchange. The daemon sends SshEventMessage values, each
 * wrapping either a ProcessEvent, routed by processId, or a PromptEvent. A PromptRequest carries a
 * promptId that the client sends back in a PromptResponse together with its PromptAnswer;
 * PromptCancel and AuthError name the same id. The sealed interfaces let kotlinx.serialization
 * record which subtype a value is, so it decodes back to that subtype.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.Serializable

/** An SSH failure as the daemon reports it. */
@Serializable
sealed interface SshError {
    /**
     * The object cases carry no details. The data classes below add the host, path or message the
     * failure concerns.
     */
    @Serializable
    data object AuthenticationError : SshError

    @Serializable
    data object ConnectionRefused : SshError

    @Serializable
    data object ConnectionTimeout : SshError

    @Serializable
    data object ForwardingProhibited : SshError

    @Serializable
    data object HostUnreachable : SshError

    @Serializable
    data class HostKeyVerificationFailed(val host: String) : SshError

    @Serializable
    data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshError

    /**
     * Both paths are nullable, so a conflict can be reported with either side unknown.
     */
    @Serializable
    data class SshAgentConflict(val identityAgentPath: String?, val sshAuthSock: String?) : SshError

    @Serializable
    data class TooWidePermissions(val keyPath: String) : SshError

    @Serializable
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshError

    @Serializable
    data class UnknownError(val message: String?) : SshError
}

/** What happened to a process the daemon runs. */
@Serializable
sealed interface ProcessEvent {
    /**
     * Both events share this field, so a receiver can route an event to its process before
     * matching the subtype.
     */
    val processId: String

    @Serializable
    data class ErrorEvent(override val processId: String, val error: SshError) : ProcessEvent

    @Serializable
    data class ProcessExited(override val processId: String, val exitCode: Int) : ProcessEvent
}

/** A question `ssh` asks while it authenticates. */
@Serializable
sealed interface PromptRequest {
    /**
     * The id that a PromptResponse, PromptCancel or AuthError refers back to.
     */
    val promptId: String

    @Serializable
    data class FingerprintPrompt(
        override val promptId: String,
        val originalPrompt: String,
        val host: String?,
        val fingerprint: String?,
    ) : PromptRequest

    @Serializable
    data class GenericPrompt(override val promptId: String, val originalPrompt: String) : PromptRequest

    @Serializable
    data class PassphrasePrompt(override val promptId: String, val originalPrompt: String, val privateKeyPath: String?) : PromptRequest

    @Serializable
    data class PasswordPrompt(override val promptId: String, val originalPrompt: String, val host: String) : PromptRequest

    /**
     * Unlike the other prompts, it has no originalPrompt, only the key path.
     */
    @Serializable
    data class SshAddPrompt(override val promptId: String, val keyPath: String) : PromptRequest
}

@Serializable
sealed interface PromptError {
    @Serializable
    data class AuthError(val promptId: String, val message: String) : PromptError

    /**
     * Keyed by keyPath rather than a promptId, so it cannot be matched to a PromptRequest by id.
     */
    @Serializable
    data class SshAddError(val keyPath: String, val error: String) : PromptError
}

/** The prompt [promptId] is no longer waiting for an answer. */
@Serializable
data class PromptCancel(val promptId: String)

@Serializable
sealed interface PromptEvent {
    @Serializable
    data class PromptRequestEvent(val request: PromptRequest) : PromptEvent

    @Serializable
    data class PromptErrorEvent(val error: PromptError) : PromptEvent

    @Serializable
    data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent
}

/**
 * Answers carry no promptId; PromptResponse pairs each one with its prompt.
 */
@Serializable
sealed interface PromptAnswer {
    /** [kind] is "answer", "cancel" or "skip"; only "answer" carries a [value]. */
    @Serializable
    data class AuthAnswer(val kind: String, val value: String?) : PromptAnswer

    @Serializable
    data class FingerprintAnswer(val accept: Boolean) : PromptAnswer

    @Serializable
    data class SshAddAnswer(val addKey: Boolean) : PromptAnswer
}

/** The answer to the prompt [promptId]. */
@Serializable
data class PromptResponse(val promptId: String, val answer: PromptAnswer)

/** What the daemon sends over a connection's event socket. */
@Serializable
sealed interface SshEventMessage {
    @Serializable
    data class ProcessEventMessage(val processEvent: ProcessEvent) : SshEventMessage

    @Serializable
    data class PromptEventMessage(val promptEvent: PromptEvent) : SshEventMessage
}
