/*
 * Reacts to each SshAddResult reported after a key is added to the agent: a failure goes to the
 * prompt handler with the key path and error message, a user cancellation is only logged, and
 * success does nothing.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddResult
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

internal class SshAddResultSshListenerImpl(private val sshPromptHandler: SshPromptHandler) : SshListener {
  override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
    // Success is matched as an explicit no-op so each result case is handled visibly in one place.
    when (result) {
      is SshAddResult.Failure -> sshPromptHandler.notifyAddKeyToAgentFailed(context.keyPath, result.errorMessage)
      SshAddResult.CancelledByUser -> LOG.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
      SshAddResult.Success -> Unit
    }
  }
}
