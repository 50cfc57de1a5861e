/*
 * Describes one environment that a plugin offers: its id and names, its state and description as
 * StateFlows the program watches, and optional extras. The getters of those extras default to
 * null, empty or no-op, so a plugin overrides only what it supports. Connecting goes through
 * getContentsView, whose result takes one or more of the contents-view traits, and the hook lists
 * run around the connection.
 */
package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLifetimeListener
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** The tabs of an environment's page. */
enum class EnvironmentPageTab { Tools, Projects, Settings }

/** The sections of an environment's settings page. */
enum class EnvironmentSettingsSection { General, Deployment, Logs }

/** One remote machine or container of a plugin. */
interface RemoteProviderEnvironment {
    val id: String
    /**
     * Defaults to id, so an environment that overrides nothing shows its id as its name.
     */
    val name: String get() = id
    /** The name the user gave it; blank for [name]. */
    val nameFlow: MutableStateFlow<String>
    val secondaryInformation: String? get() = null
    val state: StateFlow<RemoteEnvironmentState>
    val description: StateFlow<EnvironmentDescription>
    val actionsList: StateFlow<List<ActionDescription>>
    /** What deleting the environment runs; null when it cannot be deleted. */
    val deleteActionFlow: StateFlow<(() -> Unit)?> get() = MutableStateFlow(null)
    val supportedFeatures: Set<RemoteEnvironmentAbility> get() = emptySet()
    val pageTabs: Set<EnvironmentPageTab>? get() = null
    val availableSettingsSections: Set<EnvironmentSettingsSection>? get() = null
    val diagnosticInfoCollector: DiagnosticInfoCollector? get() = null
    val additionalEnvironmentInformation: Map<LocalizableString, String>? get() = null
    val toolLifetimeListener: ToolLifetimeListener? get() = null
    /**
     * Each hook list defaults to empty; a BeforeConnectionHook that throws, for example
     * ConnectionCancelledException, stops the connection.
     */
    val beforeConnectionHooks: List<BeforeConnectionHook> get() = emptyList()
    val afterDisconnectHooks: List<AfterDisconnectHook> get() = emptyList()
    val afterConnectionHooks: List<AfterConnectionHook> get() = emptyList()
    val environmentIssueFlow: Flow<EnvironmentIssue> get() = emptyFlow()
    /**
     * The delete dialog's texts come in two forms, plain strings here and LocalizableString below,
     * and both are null by default.
     */
    val deleteEnvironmentConfirmationParams: DeleteEnvironmentConfirmationParams? get() = null
    val deleteEnvironmentConfirmationParamsLocalized: LocalizedDeleteEnvironmentConfirmationParams? get() = null

    /** How the program reaches the environment's contents. */
    suspend fun getContentsView(): EnvironmentContentsView
    /**
     * Does nothing by default; the program passes whether the status and contents are shown and
     * whether a backend connection is running.
     */
    fun setVisible(visibilityState: EnvironmentVisibilityState) {}
}
