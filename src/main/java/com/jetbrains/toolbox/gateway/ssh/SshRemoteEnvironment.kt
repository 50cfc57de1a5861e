package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * A machine that the SSH plugin reaches with the system's `ssh`; its id, and its name until renamed, is its
 * user@host[:port]. The program deploys its agent over the connection, so the environment counts as reachable
 * (Active): how far a connection got is the agent's state, which the connection sets.
 */
class SshRemoteEnvironment(
    private val provider: SshRemoteProvider,
    private val endpoint: Endpoint,
    private val i18n: LocalizableStringFactory,
) : RemoteProviderEnvironment, SshEnvironmentContentsView {
    override val id: String = toUsernameHostPortString(endpoint)
    override val nameFlow: MutableStateFlow<String> = MutableStateFlow(id)
    override val state: StateFlow<RemoteEnvironmentState> = MutableStateFlow(StandardRemoteEnvironmentState.Active)
    override val description: StateFlow<EnvironmentDescription> = MutableStateFlow(EnvironmentDescription.General(null))
    override val actionsList: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())
    override val deleteActionFlow: StateFlow<(() -> Unit)?> = MutableStateFlow { provider.removeEnvironment(this) }
    override val supportedFeatures: Set<RemoteEnvironmentAbility> = setOf(RemoteEnvironmentAbility.CAN_RENAME)
    override val additionalEnvironmentInformation = mapOf(i18n.ptrl("Connection string") to id)
    override val deploymentSettings: DeploymentSettings = DeploymentSettings()

    /** The hints of imported configurations shown for this environment. */
    val environmentHints: MutableStateFlow<List<EnvironmentHint>> = MutableStateFlow(emptyList())

    override suspend fun getContentsView(): EnvironmentContentsView = this

    override suspend fun getConnectionInfo(): SshConnectionInfo = endpoint.copy(timeoutMillis = provider.timeoutMillis)

    /** What the plugin stores of the environment between runs. */
    fun toSaveableForm(): Endpoint = endpoint

    companion object {
        /** user@host, with :port unless it is 22. */
        fun toUsernameHostPortString(endpoint: Endpoint): String = buildString {
            endpoint.user?.let { append(it).append('@') }
            append(endpoint.host)
            if (endpoint.port != 22) append(':').append(endpoint.port)
        }
    }
}

/** The SSH plugin's stored environments. */
@Serializable
data class SshPluginSettingsStore(val remotes: List<Endpoint>)
