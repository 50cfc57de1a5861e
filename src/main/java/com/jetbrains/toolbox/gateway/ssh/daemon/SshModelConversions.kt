/*
 * Converts SSH errors from the daemon's websocket model into the internal SshError type, one case
 * at a time, copying each case's fields. UnknownError has no internal counterpart and becomes
 * null.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError as WsSshError
import com.jetbrains.app.daemon.openssh.SshError

/**
 * The when has no else branch, so it must cover every subtype and will not compile once a new one
 * is added.
 */
fun WsSshError.toInternal(): SshError? {
    return when (this) {
        is WsSshError.AuthenticationError -> SshError.AuthenticationError
        is WsSshError.ConnectionRefused -> SshError.ConnectionRefused
        // Matched by equality instead of a type check, since this case is a single object.
        WsSshError.ForwardingProhibited -> SshError.ForwardingProhibited
        is WsSshError.HostKeyVerificationFailed -> SshError.HostKeyVerificationFailed(host)
        is WsSshError.HostUnreachable -> SshError.HostUnreachable
        is WsSshError.InaccessibleFile -> SshError.InaccessibleFile(fileType, path, reason)
        is WsSshError.SshAgentConflict -> SshError.SshAgentConflict(identityAgentPath, sshAuthSock)
        is WsSshError.TooWidePermissions -> SshError.TooWidePermissions(keyPath)
        is WsSshError.UnresolvedHostname -> SshError.UnresolvedHostname(hostname, reason)
        is WsSshError.ConnectionTimeout -> SshError.ConnectionTimeout
        is WsSshError.UnknownError -> null
    }
}
