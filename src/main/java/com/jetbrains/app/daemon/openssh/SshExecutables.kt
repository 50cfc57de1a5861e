package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange
import com.jetbrains.app.os.Os
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** Which OpenSSH client an executable is. */
@Serializable
enum class SshExecutableType { OPENSSH, OPENSSH_WINDOWS }

/** An `ssh` executable that was checked to be an OpenSSH client. */
@Serializable
data class SshExecutable(
    val clientType: SshExecutableType,
    val version: String,
    val path: String,
    val debugName: String,
) {
    val location: String get() = path
}

/** Checks that an executable is an OpenSSH client. */
interface SshExecutableValidator {
    sealed interface Result {
        data class Success(val clientType: SshExecutableType, val version: String) : Result
        data object Failure : Result
    }

    fun validate(executable: String): Result
}

/** The OpenSSH clients found in the usual places and on PATH. */
class CommonOpenSshPathsProvider(private val validator: SshExecutableValidator) {
    private fun candidates(): List<String> {
        val name = if (Os.isWindows) "ssh.exe" else "ssh"
        val common = if (Os.isWindows) {
            listOf(System.getenv("SystemRoot")?.let { "$it\\System32\\OpenSSH\\ssh.exe" }, "C:\\Program Files\\OpenSSH\\ssh.exe")
        } else {
            listOf("/usr/bin/ssh", "/usr/local/bin/ssh", "/opt/homebrew/bin/ssh")
        }
        val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }.map { File(it, name).path }
        return (common.filterNotNull() + onPath).filter { File(it).canExecute() }.distinctBy { File(it).canonicalPath }
    }

    /** Every usable client, the recommended first. */
    fun getPaths(): List<SshExecutable> = candidates().mapNotNull { path ->
        when (val result = validator.validate(path)) {
            is SshExecutableValidator.Result.Success -> SshExecutable(result.clientType, result.version, path, path)
            SshExecutableValidator.Result.Failure -> null
        }
    }

    fun getDefaultRecommendedExecutable(): SshExecutable? = getPaths().firstOrNull()
}

/** What a connection's `ssh` may be told beside the connection's own info. */
interface OpenSshConfig {
    /** Local ports to pick the dynamic (SOCKS) forward from; null for [SshDefaults.defaultDynamicForwardingPortRange]. */
    val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>
    /** The `ssh` to run instead of the detected one. */
    val sshExecutableOverride: StateFlow<String?>
}

object SshDefaults {
    /** The ports of the dynamic (SOCKS) forward when the settings name none. */
    val defaultDynamicForwardingPortRange: PortRange = PortRange(49152, 65535)
}
