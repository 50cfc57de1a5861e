/*
 * Turns the SSH errors of a process into validation failures, one per error and in the same order,
 * except that a lone agent conflict yields an empty list.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

object SshUtil {
  fun List<SshError>.toSshValidationFailures(): List<SshValidationFailure> {
    // Counts and order match the input, so [SshAgentConflict, AuthenticationError] keeps both
    // failures, the conflict included.
    val errors = map { it.toSshValidationFailure() }
    // don't display the SSH agent conflict if this is the only error
    return if (errors.singleOrNull() is SshValidationFailure.SshAgentConflict) listOf() else errors
  }

  /**
   * This when is an expression with no else branch, so it compiles only while it covers every
   * SshError case, and any new case needs a branch here.
   */
  private fun SshError.toSshValidationFailure() = when (this) {
    is SshError.HostKeyVerificationFailed -> SshValidationFailure.HostKeyVerificationFailed(host)
    SshError.AuthenticationError -> SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS
    SshError.ConnectionRefused -> SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED
    SshError.ConnectionTimeout -> SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT
    SshError.HostUnreachable -> SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE
    SshError.ForwardingProhibited -> SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED
    is SshError.InaccessibleFile -> SshValidationFailure.InaccessibleFile(type, path, reason)
    is SshError.TooWidePermissions -> SshValidationFailure.TooWidePermissions(keyPath)
    is SshError.UnresolvedHostname -> SshValidationFailure.UnresolvedHostname(hostname, reason)
    is SshError.SshAgentConflict -> SshValidationFailure.SshAgentConflict(identityAgentPath, sshAuthSock)
  }
}
