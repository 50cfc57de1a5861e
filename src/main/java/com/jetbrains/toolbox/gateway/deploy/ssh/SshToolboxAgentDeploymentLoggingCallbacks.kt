/*
 * Implements the deployment logging callbacks by passing each call, with its environment ID and
 * arguments unchanged, to StructuredLogging. The object holds no state of its own, so a single
 * shared instance serves every caller.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentLoggingCallbacks
import com.jetbrains.toolbox.common.logging.StructuredLogging

internal object SshToolboxAgentDeploymentLoggingCallbacks : AgentDeploymentLoggingCallbacks {
  override fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean =
    StructuredLogging.tryLogFromStructuredLoggingOutput(line, environmentId)

  override fun getLogMessagePrefix(environmentId: String, className: String): String =
    StructuredLogging.getLogMessagePrefix(environmentId, className)
}
