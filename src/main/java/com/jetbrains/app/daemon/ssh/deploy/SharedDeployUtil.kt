package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.os.Os
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.inputStream
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** The system the agent is deployed to; [Auto] finds it out on the host. */
enum class DeploymentTarget { Auto, Windows, NotWindows }

/** The deployment found the host in a state that a second, fresh attempt mends (e.g. a broken installation). */
class ShouldRedeployException(message: String) : Exception(message)

object SharedDeployUtil {
    fun getHostNewLine(isWindowsHost: Boolean): String = if (isWindowsHost) "\r\n" else "\n"

    /** A PowerShell command line that runs [script] without any quoting through the remote shell. */
    fun powershellEncodedCommand(script: String): Array<String> =
        arrayOf("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
                Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE)))

    /** [value] in single quotes for a POSIX shell. */
    fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}

/**
 * Writes [localFile] to [remoteFile] on the host through the standard input of a remote command, telling
 * [progressListener] the part sent so far (0 to 1).
 */
suspend fun uploadFile(
    localFile: Path,
    remoteFile: String,
    progressListener: MutableStateFlow<Double>,
    sshConnection: SshConnection,
    isWindowsHost: Boolean,
    logger: Logger,
) {
    val command = if (isWindowsHost) {
        SharedDeployUtil.powershellEncodedCommand(
            "\$i=[Console]::OpenStandardInput(); \$o=[IO.File]::Create('${remoteFile.replace("'", "''")}'); \$i.CopyTo(\$o); \$o.Close()"
        )
    } else {
        // on a local Windows machine the quotes around the target are escaped
        arrayOf("dd", if (Os.isWindows()) "of=\\\"$remoteFile\\\"" else "of=${SharedDeployUtil.shellQuote(remoteFile)}")
    }
    val exec = sshConnection.executeCommand(command, false, false, false)
    val totalLength = Files.size(localFile).coerceAtLeast(1)
    coroutineScope {
        launch(Dispatchers.IO) { exec.getErrorOutput().collect { logger.debug("upload: $it") } }
        launch(Dispatchers.IO) {
            val input = ProgressInputStream(localFile.inputStream(), 256000L) { progressListener.value = it.toDouble() / totalLength }
            runInterruptible { input.use { exec.consumeInput(it) } }
            exec.closeInput()
        }
        val exitCode = exec.awaitOrKill(5.minutes)
        check(exitCode == 0) { "Failed to upload file '$remoteFile': ssh client exit code $exitCode" }
    }
}
