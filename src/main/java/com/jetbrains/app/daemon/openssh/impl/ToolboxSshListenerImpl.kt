/*
 * Hooks around ssh-add and ssh runs that give each run its own askpass log file. The file's path
 * is passed to the child process through the TB_ASKPASS_LOG environment variable. After the run,
 * the log is written to the debug log and deleted. `logFiles` maps each run's context id to its
 * file, so every `before*` call must precede the matching `after*` call for the same id. For
 * ssh-add, the listener also opens and closes an authentication session and asks the user whether
 * to add the key.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddResult
import com.jetbrains.app.daemon.openssh.impl.runner.SshContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.logger.debug

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

class ToolboxSshListenerImpl(
  private val id: SshConnectionId,
  private val connectionInfo: ConnectionInfo, private val authenticationManager: SshAuthenticationManager,
  private val sshPromptHandler: SshPromptHandler,
  private val cacheLocation: Path,
) : SshListener {
  // Map from context id to log path, changed only through `update`, which applies each change
  // atomically.
  private val logFiles: MutableStateFlow<Map<String, Path>> = MutableStateFlow(emptyMap())

  override suspend fun beforeSshAdd(context: SshAddContext) {
    authenticationManager.createSession(
      id = context.id,
      connectionId = id,
      promptHandler = sshPromptHandler,
      isPasswordAuthExpected = connectionInfo.shouldAskForPassword,
    )

    // The log file is created and registered even if the user then declines the key.
    val logFile = createAskpassLogFile(id, context.id)
    logFiles.update {
      it + (context.id to logFile)
    }
    val userDecision = sshPromptHandler.shouldAddKeyToSshAgent(context.keyPath)
    if (!userDecision) {
      // On cancel, TB_ASKPASS_LOG is not set.
      context.cancel()
    }
    else {
      context.environment += "TB_ASKPASS_LOG" to logFile.toString()
    }
  }

  override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
    authenticationManager.closeSession(context.id)
    // A missing entry just skips reading the log. The session is still closed and the entry
    // removal does nothing.
    logFiles.value[context.id]?.let { readLogFile(it) }
    logFiles.update {
      it - context.id
    }
  }

  override suspend fun onSshAddAskpassRequest(context: SshAddContext) {
    authenticationManager.reportAskpassRequest(context.id)
  }

  override suspend fun beforeSsh(context: SshContext) {
    val logFile = createAskpassLogFile(id, context.id)
    context.environment += mapOf("TB_ASKPASS_LOG" to logFile.toString())
    logFiles.update {
      it + (context.id to logFile)
    }
  }

  override suspend fun afterSsh(context: SshContext) {
    // `getValue` throws NoSuchElementException if `beforeSsh` never registered this id. That
    // happens before the session is closed or the file is read.
    val logFile = logFiles.value.getValue(context.id)
    authenticationManager.closeSession(context.id)
    readLogFile(logFile)
    logFiles.update {
      it - context.id
    }
  }

  private fun createAskpassLogFile(id: SshConnectionId, sessionUuid: String): Path {
    val askpassLogDir = cacheLocation.resolve("askpass_log")
    // For example, this gives "<cacheLocation>/askpass_log/askpass_log_<normalized id>_<context
    // id>".
    val askpassLogName = "askpass_log_${id.normalized()}_${sessionUuid}"
    val fileName = askpassLogDir.resolve(askpassLogName)
    Files.createDirectories(askpassLogDir)
    val logFilePath = askpassLogDir.resolve(fileName)
    // `createFile` throws if the file already exists, so context ids must not repeat within one
    // connection while their file still exists.
    Files.createFile(logFilePath)
    return fileName
  }

  private fun readLogFile(logFile: Path) {
    val askpassLog = logFile.readText()
    // An empty log produces no debug output, but the file is still deleted.
    if (askpassLog.isNotEmpty()) {
      LOG.debug("Askpass log:\n$askpassLog")
    }
    logFile.deleteIfExists()
  }
}
