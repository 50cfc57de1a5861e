/*
 * Holds the SSH process running the agent and the details for connecting to it.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.agent.ConnectionDetails

data class RunningAgentData(
    val agentCommand: SshProcess,
    val connectionDetails: ConnectionDetails,
)
