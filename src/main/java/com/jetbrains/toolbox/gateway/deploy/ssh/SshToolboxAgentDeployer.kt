/*
 * Starts a remote agent over an existing SSH connection. startAgent builds a deployment session
 * from the deployer's fixed settings plus its own arguments, runs the full deploy, and turns the
 * result into RunningAgentData. The constructor holds only values that stay the same across calls,
 * such as the expected free disk space in MB and the offline flag.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.ssh.deploy.ShouldRedeployException
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.toConnectionDetails
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import org.tinylog.kotlin.Logger

class SshToolboxAgentDeployer(
    private val fileSystem: FileSystem,
    private val agentDistributionProvider: AgentDistributionProvider,
    private val downloadManager: DownloadManager,
    private val expectedFreeDiskSpaceMB: Int = 200,
    private val isOfflineMode: Boolean = false
) {
    /**
     * Suspends for the whole deployment; descriptionState is reset first and then handed to the
     * session, which may update it further.
     */
    suspend fun startAgent(
        sshConnection: SshConnection,
        deploymentSettings: DeploymentSettings,
        agentConnectionScope: CoroutineScope,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        environmentId: String,
        forcefulDeploy: Boolean
    ): RunningAgentData {
        descriptionState.value = EnvironmentDescription.General(notr(""))


        // Each call builds a new session, and the deployer keeps no mutable state, so separate
        // calls share only the constructor values.
        val session = SshToolboxAgentDeploymentSession.create(
            fileSystem,
            agentDistributionProvider,
            downloadManager,
            expectedFreeDiskSpaceMB,
            isOfflineMode,
            sshConnection,
            deploymentSettings,
            agentConnectionScope,
            descriptionState,
            environmentId,
            forcefulDeploy
        )

        // A redeploy request gets one more attempt on the same session
        val deployEverything: Pair<SshProcess, DaemonConnectionDetails?> = try {
            session.deployEverything()
        } catch (e: ShouldRedeployException) {
            Logger.debug(e, "Restarting the deploy for environment: $environmentId")
            // A second ShouldRedeployException is not caught here and propagates to the caller.
            session.deployEverything()
        }

        val (agentCommand, listenOn) = deployEverything
        // A null listenOn throws NullPointerException here instead of returning RunningAgentData.
        return RunningAgentData(agentCommand, listenOn!!.toConnectionDetails())

    }
}
