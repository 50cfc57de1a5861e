package com.jetbrains.toolbox.api.remoteDev.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/** Why an SSH connection could not be made. */
sealed interface SshValidationFailure {
    enum class SimpleValidationFailures : SshValidationFailure {
        HOST_UNREACHABLE, CONNECTION_TIMEOUT, CONNECTION_REFUSED, WRONG_CREDENTIALS, FORWARDING_PROHIBITED
    }

    data object UnknownSshValidationFailure : SshValidationFailure
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshValidationFailure
    data class TooWidePermissions(val key: String) : SshValidationFailure
    /** A key or config file ([fileType]) could not be read. */
    data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshValidationFailure
    data class HostKeyVerificationFailed(val host: String) : SshValidationFailure
    data class NonZeroExitCode(val exitCode: Int) : SshValidationFailure
    data class SshAgentConflict(val identityAgentPath: String?, val sshAuthSock: String?) : SshValidationFailure
}

/** Tries an SSH connection before an environment is added. */
interface SshConnectionValidator {
    /** The failures; empty when the connection works. */
    suspend fun validate(name: String, connectionInfo: SshConnectionInfo): List<SshValidationFailure>
}
