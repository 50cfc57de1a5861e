/*
 * Validates a new environment's connection info by connecting under an environment id made from
 * this provider's id and the given name, then passing the open connection to
 * InternalSshConnectionValidator and returning whatever failures it reports.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.ssh.SshClient

/** Checks a new environment by connecting with the program's SSH client and running `exit` there. */
internal class SshConnectionValidatorImpl(
    private val providerId: DevEnvironmentProviderId,
    private val sshClient: SshClient,
) : SshConnectionValidator {
    override suspend fun validate(name: String, connectionInfo: SshConnectionInfo): List<SshValidationFailure> {
        val connection = try {
            sshClient.connect(DevEnvironmentId(providerId, name), connectionInfo)
        } catch (e: SshException) {
            // A failure to connect is thrown as a ConnectionError rather than returned in the
            // list; exceptions other than SshException pass through unchanged.
            throw ConnectionError.fromSshException(e)
        }
        return InternalSshConnectionValidator.validate(connection)
    }
}
