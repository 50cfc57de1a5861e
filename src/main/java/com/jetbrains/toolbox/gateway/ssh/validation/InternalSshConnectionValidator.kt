/*
 * Checks that an SSH connection works by running a trivial exit command and turning the outcome
 * into a list of validation failures, empty on success. The command runs on the IO dispatcher,
 * with stdout and stderr gathered concurrently while the exit code is awaited for up to 30
 * seconds. Failures to start the command are thrown as a ConnectionError, not returned in the
 * list.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.ssh.SshUtil
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

object InternalSshConnectionValidator {
    // Runs a no-op "exit" command over the connection and reports what went wrong, if anything
    suspend fun validate(connection: SshConnection): List<SshValidationFailure> = withContext(Dispatchers.IO) {
        val connectionValidation = try {
            connection.executeCommand(arrayOf("exit"), false, false, true)
        } catch (e: SshException) {
            throw ConnectionError.fromSshException(e)
        }
        // Both streams are drained in parallel before waiting on the exit code, and withContext
        // does not return until both jobs finish, even when their text is never logged.
        val stdout = async { connectionValidation.getOutput().toList().joinToString("\n") }
        val stderr = async { connectionValidation.getErrorOutput().toList().joinToString("\n") }
        when (val exitCode = connectionValidation.awaitOrKill(30.seconds)) {
            null -> {
                Logger.warn("Connection validation failed. Connection timeout")
                Logger.warn("Connection validation failed.\nConnection timeout\nStdout: ${stdout.await()}\nStderr: ${stderr.await()}")
                listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT)
            }

            else -> {
                // Errors recorded on the connection take priority over the exit code, so they are
                // reported even when the exit code is 0.
                val sshErrors = with(SshUtil) { connectionValidation.errors.value.toSshValidationFailures() }
                if (sshErrors.isNotEmpty()) {
                    Logger.warn("Connection validation failed.\nStdout: ${stdout.await()}\nStderr: ${stderr.await()}")
                    sshErrors.toList()
                } else if (exitCode == 0) {
                    listOf()
                } else {
                    Logger.warn("Connection validation failed.\nExit code: $exitCode\nStdout: ${stdout.await()}\nStderr: ${stderr.await()}")
                    // For example, exit code 1 with no recorded errors yields a single
                    // NonZeroExitCode(1).
                    listOf(SshValidationFailure.NonZeroExitCode(exitCode))
                }
            }
        }
    }
}
