package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLifetimeListener
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides an interface for a development environment that can be used to get connection details or be toggled on and off
 * independently of the provider's load (if allowed by the provider). The contents of the interface depends on the stage
 * of life of an environment, where not every piece is available at all times. The internal state flow lets the caller
 * know about the current stage and what pieces of information are accessible.
 *
 * There should be a one-to-one relationship between an internal id and the description of the development environment. As
 * long as the description is the same, the return of the interface values should not change, but if it no
 * longer matches what the caller knows, a new interface should be already available to use.
 * Otherwise, the lifetime is expected to match the implementation.
 *
 * There are some properties common to every type of environment, and the rest are specific.
 */
interface DevEnvironment {

  /** The id of this plugin. **/
  val pluginId: String

  /** The environment id will be used internally to uniquely identify the environment per provider  **/
  val id: DevEnvironmentId

  /**
   * Flow that carries provided name for this environment. May not be always available. If the value is undefined,
   * the UI is going to be presented with a place holder.
   */
  val name: StateFlow<String>

  /**
   * Nullable, so an environment may offer no secondary information.
   */
  val secondaryInformation: String?

  /**
   * Carries the information on the environment state.
   */
  val state: StateFlow<RemoteEnvironmentState>
  val agentState: StateFlow<AgentState>
  val descriptionState: StateFlow<EnvironmentDescription>
  /**
   * The contents available depend on the environment's stage of life. This flow is how a caller
   * learns which stage applies before it reads the stage-specific members.
   */
  val basicEnvironmentState: StateFlow<DevEnvironmentContentsState>
  /**
   * A StateFlow always holds a current value, so a new collector gets the latest actions at once
   * instead of waiting for the next change.
   */
  val actions: StateFlow<List<ActionDescription>>
  val viewContentConfig: ViewContentConfig?
  /**
   * If the provider has an environment that has a special tool for remove diagnostics, it should be returned here.
   */
  val diagnosticInfoCollector: DiagnosticInfoCollector?

  val additionalInformation: Map<LocalizableString, String>?

  /**
   * Throughput of the remote transport
   */
  val transportStats: Flow<TransportStatistics?>

  /** A warning when the remote machine is short of cores, memory or disk; null while it has enough. */
  val lowResourcesWarning: Flow<LowResourceWarning?>

  /**
   * Report the internal state of all interfaces to Toolbox.
   * Used only in dev mode to troubleshoot or keep track of interfaces usage.
   */
  val rawInterfaces: StateFlow<RawInterfaces?>

  val toolProcessManager: ToolProcessManager
  /**
   * Pipe for receiving the tool launch requests
   */
  val toolLaunchManager: RemoteToolLaunchManager

  /**
   * Work started here is tied to this environment. Per the contract above, its lifetime is
   * expected to match the implementation's.
   */
  val environmentScope: CoroutineScope

  /**
   * Notifies the implementation about changes in the state of environment visibility, focus or taskbar presence.
   * This is an API call to, hopefully, pause resource-intensive background operations while environment is not visible.
   */
  fun setVisibility(isEnvironmentVisible: Boolean, isToolboxVisibleInTaskbar: Boolean, isToolboxFocused: Boolean)

  /**
   * Returns features specific to a particular environment type.
   * It may include connecting, disconnecting, terminal access and more.
   */
  suspend fun getFeatures(): List<DevEnvironmentFeature>? = emptyList()
  /**
   * Unlike getFeatures, there is no default. Null lets an implementation give no answer rather
   * than a guessed true or false.
   */
  suspend fun isUpdatedManually(): Boolean?

  /**
   * Based on the result of this property, Toolbox will decide whether the environment is renameable in the UI.
   */
  val isRenameable: Boolean

  /**
   * This is an action Toolbox will perform if this environment has been selected for rename by the user.
   * Well-behaved plugins always let Toolbox know about the name, so it can be persisted.
   */
  fun setName(newName: String)

  /**
   * A plain Flow rather than a StateFlow. Issues arrive as a stream with no current value to read,
   * so late collectors only see what is emitted after they subscribe.
   */
  val issueFlow: Flow<EnvironmentIssue>

  /**
   * Nullable, so an environment may supply no listener for tool lifetime events.
   */
  val toolLifetimeListener: ToolLifetimeListener?


  object Factory
}

/** Connects the environment unless its agent is connected already; throws when it can't be connected. */
suspend fun DevEnvironment.ensureConnected() {
  if (agentState.value.isConnected) return
  val connectable = getFeatures()?.filterIsInstance<DevEnvironmentFeature.Connectable>()?.firstOrNull()
    ?: throw IllegalStateException("Environment $id can't be connected")
  if (!connectable.connect()) throw IllegalStateException("Couldn't connect to environment $id")
}
