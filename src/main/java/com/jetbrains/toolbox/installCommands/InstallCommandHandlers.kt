/*
 * Sends each install command to the handler for its type, in list order, so a command starts only
 * after the one before it has finished or failed. A failing command is logged and skipped. A
 * cancellation is rethrown and stops the commands that remain.
 */
package com.jetbrains.toolbox.installCommands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Runs install commands, one after the other, each by its handler.
 */
class InstallCommandHandlers(
  private val joinTbeCommandHandler: JoinTbeCommandHandler,
  private val joinCwmInTbeCommandHandler: JoinCwmInTbeCommandHandler,
  private val joinPublicCwmCommandHandler: JoinPublicCwmCommandHandler,
  private val coroutineScope: CoroutineScope,
) {
  /** With [wait], returns once every command has run; else the commands run in the background. */
  fun handle(commands: List<InstallCommand>, wait: Boolean) {
    // With wait, runBlocking holds the calling thread until every command has run. Otherwise the
    // work is launched in coroutineScope and this returns at once.
    if (wait) runBlocking { run(commands) } else coroutineScope.launch { run(commands) }
  }

  private suspend fun run(commands: List<InstallCommand>) {
    for (command in commands) {
      Logger.info { "Running install command ${command::class.simpleName}" }
      try {
        when (command) {
          is InstallCommand.JoinTbe -> joinTbeCommandHandler.join(command.url)
          is InstallCommand.JoinCwmInTbe -> joinCwmInTbeCommandHandler.join(command.sessionId)
          is InstallCommand.JoinPublicCwm -> joinPublicCwmCommandHandler.join(command.url)
        }
      }
      catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        Logger.error(e) { "Install command ${command::class.simpleName} failed" }
      }
    }
  }
}
