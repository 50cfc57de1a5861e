/*
 * Turns SSH connection failures into user-facing errors: each subtype carries an English message,
 * a localized counterpart built with trl or trn, and for many subtypes a description tree of
 * hints, code snippets or actions. The companion object is the entry point: it maps the API's
 * validation failures, or a single SSH exception, onto these subtypes. Validation failures are
 * deduplicated, and several distinct ones are wrapped into one composite error. Every subtype is a
 * data class or data object, so equality is by value, which the deduplication relies on. All texts
 * and descriptions are built once, when an instance is created.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import com.jetbrains.app.daemon.openssh.SshDynamicPortForwardingException
import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS
import com.jetbrains.toolbox.api.ui.BuiltinActions
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * This class hierarchy represents possible errors that can happen during the regular
 * operation of the plugin. They are based on descriptions of SshValidationFailure from api module.
 * The main difference is that these errors should have user friendly error messages and
 * possible action that can provide additional information.
 */
sealed class ConnectionError : EnvironmentError() {

    /**
     * Produced for the HOST_UNREACHABLE validation failure; the English message itself is passed
     * to trl as the text to localize.
     */
    data object HostUnreachable : ConnectionError() {
        override val message = "Failed to initialize access to the remote host"

        override val localized: LocalizableString = trl(message)
    }

    /**
     * Equality covers both hostname and reason, so two failures for the same host with different
     * reasons stay separate after deduplication.
     */
    data class UnresolvedHostname(val hostname: String, val reason: String) : ConnectionError() {
        override val message = "Unresolved hostname"

        override val localized: LocalizableString = trl(message)

        /**
         * The named pairs fill the {{hostname}} and {{reason}} placeholders, and a fixed list of
         * network checks follows.
         */
        override val description: List<DescriptionTree> = listOf(
                DescriptionTree.Text(
                        trl("The hostname {{hostname}} could not be resolved: {{reason}}", "hostname" to hostname, "reason" to reason)
                ),
                DescriptionTree.Text(trl("Check your connection to the remote host")),
                DescriptionTree.Bulletpoints(
                        listOf(
                                trl("Check your Internet connection"),
                                trl("Connect to the required VPN"),
                                trl("Check your proxy configuration")
                        )
                )
        )
    }

    /**
     * Produced for CONNECTION_TIMEOUT; being a data object, repeated timeouts collapse into one
     * entry when deduplicated.
     */
    data object ConnectionTimeout : ConnectionError() {
        override val message: String = "Connection timeout"

        override val localized = trl(message)
    }

    /**
     * Produced for CONNECTION_REFUSED.
     */
    data object ConnectionRefused : ConnectionError() {
        override val message: String = "Connection refused"

        override val localized = trl(message)
    }

    /**
     * Produced for WRONG_CREDENTIALS.
     */
    data object AuthenticationError : ConnectionError() {
        override val message: String = "Failed to authenticate to remote host"

        override val localized = trl(message)

        override val description: List<DescriptionTree> = listOf(DescriptionTree.Text(trl("All authentication methods failed")))
    }

    /**
     * Only keyPath takes part in equality; the absolute path below is body state and does not.
     */
    data class TooWidePermissions(val keyPath: String) : ConnectionError() {

        /**
         * Resolved once at construction, against the process's working directory when keyPath is
         * relative; message, localized text, scripts and quick fix all share this value.
         */
        private val absolutePathString = Path.of(keyPath).toAbsolutePath().toString()

        override val message: String =
            "The public key '$absolutePathString' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key."

        override val localized: LocalizableString = trl(
            "The public key '{{absolutePathString}}' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key.",
            "absolutePathString" to absolutePathString
        )

        /**
         * The content depends on the OS at construction time: Windows gets only a PowerShell and
         * icacls script with no action, while other systems get a chmod script plus a runnable
         * quick fix.
         */
        override val description: List<DescriptionTree> = buildList {
            if (Os.isWindows()) {
                // ${'$'} emits a literal dollar sign, so PowerShell variables such as Key stay in
                // the script text, while $absolutePathString is filled in by Kotlin; trimIndent
                // then strips the shared leading indentation.
                add(DescriptionTree.Code("""
          # Set Key File Variable:
            New-Variable -Name Key -Value "$absolutePathString"

          # Remove Inheritance:
            Icacls ${'$'}Key /c /t /Inheritance:d

          # Set Ownership to Owner:
            # Key's within ${'$'}env:UserProfile:
              Icacls ${'$'}Key /c /t /Grant ${'$'}{env:UserName}:F

            # Key's outside of ${'$'}env:UserProfile:
              TakeOwn /F ${'$'}Key
              Icacls ${'$'}Key /c /t /Grant:r ${'$'}{env:UserName}:F

          # Remove All Users, except for Owner:
            Icacls ${'$'}Key /c /t /Remove:g Administrator "Authenticated Users" BUILTIN\Administrators BUILTIN Everyone System Users

          # Verify:
            Icacls ${'$'}Key

          # Remove Variable:
            Remove-Variable -Name Key
          """.trimIndent()
                ))
            } else {
                // Mode 600 gives the owner read and write access and nobody else any access.
                add(DescriptionTree.Code("""
            #!/bin/bash
            chmod 600 "$absolutePathString"
            """.trimIndent()
                ))
                // runBlocking blocks the thread that runs the action until quickFix returns, and
                // the lambda yields quickFix's Boolean result.
                add(DescriptionTree.Action(trl("Quick fix")) { runBlocking { quickFix(absolutePathString) } })
            }
        }

        /** Sets mode 600 on the key file, as the script above does; false when that fails. */
        private suspend fun quickFix(path: String): Boolean = withContext(Dispatchers.IO) {
            // runCatching turns any thrown exception into false, for example
            // UnsupportedOperationException on a file system without POSIX attributes or an
            // IOException.
            runCatching { Files.setPosixFilePermissions(Path.of(path), PosixFilePermissions.fromString("rw-------")) }.isSuccess
        }
    }

    /**
     * Built from the validation failure's fileType, path and reason, in that order.
     */
    data class InaccessibleFile(val type: String, val path: String, val reason: String) : ConnectionError() {
        override val message: String = "Inaccessible $type file at $path"

        override val localized: LocalizableString = trl("Inaccessible {{type}} file at {{path}}", "type" to type, "path" to path)

        /**
         * notr marks the reason as text to show as is, without translation.
         */
        override val description: List<DescriptionTree> = listOf(DescriptionTree.Text(reason.notr()))
    }

    /**
     * message has no default; fromSshValidationFailure sets it by name and passes localized by
     * position, which Kotlin allows because the named argument is in its own position.
     */
    data class UnknownError(
        override val message: String,
        override val localized: LocalizableString = trl("Unknown error"),
    ) : ConnectionError()


    /**
     * Built only when deduplication leaves a count other than one, so an empty failure list yields
     * a composite with zero errors, whose message reads "Encountered 0 errors during SSH
     * connection".
     */
    data class CompositeError(val errors: List<ConnectionError>) : ConnectionError() {
        override val message: String = "Encountered ${errors.size} errors during SSH connection"

        /**
         * trn picks the singular or plural form by n; with two errors, count becomes "2" and the
         * plural "Encountered 2 errors during SSH connection" is used.
         */
        override val localized: LocalizableString = trn(
                text = "Encountered {{count}} error during SSH connection",
                plural = "Encountered {{count}} errors during SSH connection",
                n = errors.size,
                "count" to errors.size.toString()
        )
    }

    /**
     * The description names the host and points to the known_hosts entry that has to be removed by
     * hand.
     */
    data class HostKeyVerificationFailed(val host: String) : ConnectionError() {
        override val message: String = "Host key verification failed"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("The verification of the host key has failed for host: {{host}}",
                "host" to host)),
            DescriptionTree.Text(trl("The problem may indicate that:")),
            DescriptionTree.Bulletpoints(
                listOf(
                    trl("Someone could be eavesdropping on you right now (man-in-the-middle attack)"),
                    trl("The identity of the host present at the provided address has changed."))
            ),
            DescriptionTree.Text(trl("If you are sure that the connection is safe, delete the conflicting entry in file: ~/.ssh/known_hosts"))
        )
    }

    /**
     * exitCode may be null; toString and string templates then render it as "null" in both texts.
     */
    data class NonZeroExitCode(val exitCode: Int?) : ConnectionError() {
        override val message = "Command returned non-zero exit code: $exitCode"

        override val localized: LocalizableString = trl(
            "Command returned non-zero exit code: {{exitCode}}",
            "exitCode" to exitCode.toString()
        )
    }

    /**
     * Either path may be null, and each is shown as "(not set)" in the description.
     */
    data class SshAgentConflict(
        val identityAgentPath: String?,
        val sshAuthSock: String?
    ) : ConnectionError() {

        override val message: String = "Detected a conflict in ssh-agent configuration"

        override val localized: LocalizableString = trl(message)

        /**
         * The description shows both paths side by side in code blocks, so the user can compare
         * where each one points.
         */
        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("The IdentityAgent property in ssh_config points to:")),
            DescriptionTree.Code("${identityAgentPath ?: "(not set)"}"),
            DescriptionTree.Text(trl("The SSH_AUTH_SOCK environment variable points to:")),
            DescriptionTree.Code("${sshAuthSock ?: "(not set)"}"),
            DescriptionTree.Text(trl("This conflict may lead to problems with authentication.")),
                DescriptionTree.Bulletpoints(
                    listOf(
                        trl("The problem is often associated with configuring 1Password or another 3rd party ssh-agent."),
                        trl("Update both IdentityAgent property in your ssh_config and SSH_AUTH_SOCK environment variable."),
                        trl("Make sure that environment variable is inherited by Toolbox App")
                    )
                ),
            DescriptionTree.Text(trl("SSH_AUTH_SOCK in the scope of this connection has been overridden to match IdentityAgent path"))
        )
    }

    /**
     * Comes from SshExecutableException; the invalid path is shown verbatim in a code block.
     */
    data class SshExecutableError(val executablePath: String) : ConnectionError() {

        override val message: String = "The SSH executable path does not point to valid OpenSSH client"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("The SSH executable path:")),
            DescriptionTree.Code(executablePath),
            DescriptionTree.Text(trl(" does not point to valid OpenSSH client.")),
            DescriptionTree.Text(trl(
                "Please install an OpenSSH client. Then, restart Toolbox App " +
                "and select proper OpenSSH client in the Advanced settings. " +
                "If the client path is not present in selection field, you can provide the path manually."
            ))
        )
    }

    /**
     * Comes from SshDynamicPortForwardingException; with a range of start 1080 and end 1090 the
     * hint reads "[1080, 1090]", and a built-in action opens the settings.
     */
    data class SshDynamicPortForwardingError(val portRange: PortRange) : ConnectionError() {

        override val message: String = "Failed to acquire port for dynamic port forwarding"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("Toolbox App couldn't acquire a free port for dynamic port forwarding.")),
            DescriptionTree.Bulletpoints(
                listOf(
                    trl(
                        "Free up a port in the configured port range: [{{rangeStart}}, {{rangeEnd}}]",
                        "rangeStart" to portRange.start.toString(), "rangeEnd" to portRange.end.toString()
                    ),
                    trl("Change the SSH SOCKS proxy port range in the Toolbox App advanced settings")
                )
            ),
            DescriptionTree.BuiltinAction(BuiltinActions.OpenSettings)
        )
    }

    /**
     * Comes from SshExecutableMissingException and carries the same install advice as
     * SshExecutableError, without a path.
     */
    data object SshExecutableMissing : ConnectionError() {
        override val message: String = "Could not find OpenSSH client executable"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl(
            "Please install an OpenSSH client. Then, restart Toolbox App " +
            "and select proper OpenSSH client in the Advanced settings. " +
            "If the client path is not present in selection field, you can provide the path manually."
            ))
        )
    }

    /**
     * Produced for FORWARDING_PROHIBITED; the description includes the sshd_config line to add.
     */
    data object ForwardingProhibited : ConnectionError() {
        override val message: String = "The TCP port forwarding is administratively prohibited on SSH server"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("Contact your remote machine administrator or change the configuration of SSH server")),
            DescriptionTree.Text(trl("To enable the TCP port forwarding in OpenSSH server, add the following line to the sshd_config:")),
            DescriptionTree.Code("AllowTcpForwarding yes"),
            DescriptionTree.Text(trl("Remember to restart the OpenSSH server after applying changes to the configuration."))
        )
    }

    /**
     * Comes from SshConfigDumpException and has no extra description.
     */
    data object SshConfigDumpError : ConnectionError() {
        override val message: String = "Failed to retrieve SSH configuration for specified host"

        override val localized: LocalizableString = trl(message)
    }

    companion object {
        /**
         * Maps every failure, removes duplicates with distinct (value equality), then returns the
         * single error on its own or a CompositeError; for example [CONNECTION_TIMEOUT,
         * CONNECTION_TIMEOUT, CONNECTION_REFUSED] becomes ConnectionTimeout and ConnectionRefused
         * inside one CompositeError.
         */
        fun fromSshValidationFailure(failures: List<SshValidationFailure>): ConnectionError {
            return failures.map {
                when (it) {
                    is SshValidationFailure.UnknownSshValidationFailure -> UnknownError(
                        message = "Unknown ssh validation failure",
                        trl("Unknown SSH validation failure")
                    )

                    is SshValidationFailure.UnresolvedHostname -> UnresolvedHostname(it.hostname, it.reason)

                    // The simple failures are matched by equality against constant entries, unlike
                    // the is checks used for failures that carry data.
                    HOST_UNREACHABLE -> HostUnreachable
                    CONNECTION_TIMEOUT -> ConnectionTimeout
                    CONNECTION_REFUSED -> ConnectionRefused
                    WRONG_CREDENTIALS -> AuthenticationError
                    FORWARDING_PROHIBITED -> ForwardingProhibited
                    is SshValidationFailure.TooWidePermissions -> TooWidePermissions(it.key)

                    is SshValidationFailure.InaccessibleFile -> InaccessibleFile(it.fileType, it.path, it.reason)

                    is SshValidationFailure.HostKeyVerificationFailed -> HostKeyVerificationFailed(it.host)

                    is SshValidationFailure.NonZeroExitCode -> NonZeroExitCode(it.exitCode)

                    is SshValidationFailure.SshAgentConflict -> SshAgentConflict(
                        it.identityAgentPath,
                        it.sshAuthSock
                    )
                }
            }.distinct().let { errors ->
                if (errors.size == 1) errors.first()
                else CompositeError(errors)
            }
        }

        /**
         * Maps one exception to exactly one error; because this when has no else branch, every
         * SshException subtype must have a branch here.
         */
        fun fromSshException(sshException: SshException): ConnectionError {
            return when(sshException) {
                is SshExecutableException -> SshExecutableError(sshException.path)
                is SshDynamicPortForwardingException -> SshDynamicPortForwardingError(sshException.portRange)
                is SshExecutableMissingException -> SshExecutableMissing
                is SshConfigDumpException -> SshConfigDumpError
            }
        }
    }
}
