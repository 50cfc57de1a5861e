/*
 * Uploads a local file to a remote host over an existing SSH connection and publishes progress as
 * the fraction of bytes sent. The public entry picks the transport from the remote OS: Windows
 * hosts get the scp sink protocol and other hosts get the file piped into remote dd. Both paths
 * start the remote command, log its stderr and stdout from IO coroutines, and stream the file into
 * its stdin from another coroutine. They then wait for the exit code and throw unless it is zero.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.os.Os
import com.jetbrains.app.daemon.ssh.deploy.ProgressInputStream
import com.jetbrains.toolbox.gateway.readStreamByLine
import com.jetbrains.app.daemon.openssh.awaitOrKill
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

suspend fun uploadFile(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Float>,
  sshConnection: SshConnection,
  isWindowsHost: Boolean,
) {
  if (isWindowsHost) {
    uploadFileViaScp(path, remoteTarget, consumer, sshConnection)
  }
  else {
    uploadFileToUnixHost(path, remoteTarget, consumer, sshConnection)
  }
}

private suspend fun uploadFileToUnixHost(path: Path, remoteTarget: String, consumer: MutableStateFlow<Float>, sshConnection: SshConnection) {
  val of = when {
    // on a local Windows machine the quotes around the target are escaped
    Os.isWindows() -> "of=\\\"$remoteTarget\\\""
    else -> "of=\"$remoteTarget\""
  }

  val command = listOf("dd", of)
  val exec = sshConnection.executeCommand(command.toTypedArray(), false, false, false)
  val totalLength = Files.size(path)
  // Progress is the listener's byte count over the file size; for example, 250000 of 1000000 bytes
  // sets the flow to 0.25.
  val l = ProgressInputStream.Listener { consumer.value = it.toFloat() / totalLength }
  // coroutineScope returns only after every launched child finishes, so log draining and input
  // streaming complete before the upload returns.
  coroutineScope {
    val stderrByLine = readStreamByLine(exec.getErrorOutput())
    val stdoutByLine = readStreamByLine(exec.getOutput())

    launch(Dispatchers.IO) {
      try {
        stderrByLine.consumeEach {
          if (!uselessSshDebugLineRegex.matches(it)) {
            Logger.error(it)
          }
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        Logger.error(e)
      }
    }

    launch(Dispatchers.IO) {
      try {
        stdoutByLine.consumeEach {
          Logger.info(it)
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        // Errors mentioning "Stream closed" are silenced.
        if (e.message?.contains("Stream closed", ignoreCase = true) != true) {
          Logger.error(e)
        }
      }
    }

    launch(Dispatchers.IO) {
      val inputStream = ProgressInputStream(path.inputStream(), 256000L, l)
      // runInterruptible lets cancellation interrupt the blocking write to the process.
      runInterruptible {
        exec.consumeInput(inputStream)
      }
      // Closing stdin gives dd end of input, so it can finish and exit.
      exec.closeInput()
    }

    // The exit code is awaited while the three children still run.
    val exitCode = exec.awaitOrKill(5.minutes)

    check(exitCode == 0) { "Failed to upload file '${remoteTarget}': ssh client exit code $exitCode" }
  }
}

/**
 * Matches verbose per-channel byte-count lines such as "debug2: channel 0: rcvd adjust 65536",
 * which are dropped instead of logged as errors.
 */
val uselessSshDebugLineRegex = "^debug2: channel \\d+: (rcvd|written) .*$".toRegex()

private suspend fun uploadFileViaScp(path: Path, remoteTarget: String, consumer: MutableStateFlow<Float>, sshConnection: SshConnection) {
  // For example, "C:/tmp/a.zip" becomes "C:\tmp\a.zip".
  val pathWithBackslash = remoteTarget.replace('/', '\\')
  // -t runs the remote scp as a receiver, and -v makes its stderr verbose.
  val command = listOf("scp", "-v", "-t", "\"$pathWithBackslash\"")
  val exec = sshConnection.executeCommand(command.toTypedArray(), false, false, false)
  val totalLength = Files.size(path)
  val l = ProgressInputStream.Listener { consumer.value = it.toFloat() / totalLength }
  coroutineScope {
    val stderrByLine = readStreamByLine(exec.getErrorOutput())
    val stdoutByLine = readStreamByLine(exec.getOutput())

    launch(Dispatchers.IO) {
      try {
        stderrByLine.consumeEach {
          if (!uselessSshDebugLineRegex.matches(it)) {
            Logger.error(it)
          }
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        Logger.error(e)
      }
    }

    launch(Dispatchers.IO) {
      try {
        stdoutByLine.consumeEach {
          Logger.info(it)
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        if (e.message?.contains("Stream closed", ignoreCase = true) != true) {
          Logger.error(e)
        }
      }
    }

    launch(Dispatchers.IO) {
      val inputStream = ProgressInputStream(path.inputStream(), 256000L, l)
      runInterruptible {
        // scp sink protocol: file header, file content, then a terminating zero byte
        val scpCommand = "C0644 $totalLength ${pathWithBackslash.substringAfterLast('\\')}\n"
        Logger.info("Sending SCP command: >>>$scpCommand<<<")
        exec.consumeInput(scpCommand.toByteArray())
        exec.consumeInput(inputStream)
        exec.consumeInput(ByteArray(1) { 0 })
      }
      exec.closeInput()
    }

    val exitCode = exec.awaitOrKill(5.minutes)

    check(exitCode == 0) { "Failed to upload file '${pathWithBackslash}': ssh client exit code $exitCode" }
  }
}
