/*
 * Both actions are objects of a sealed class, each holding an id and an English text that is
 * translated on demand. The runner functions take an environment id and look it up among the
 * current environments of all providers. They then launch the work in the caller's scope and
 * return at once. An unknown id is logged, and nothing is launched.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The actions a failed remote project launch offers in the IDE's recent projects: show its environment, collect logs. */
class RecentProjectActionsRunner(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val uiGlobalState: UIGlobalState,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
) {
    /** One action of an error answer; the IDE sends back the matching request with the project's environment. */
    sealed class Action(val id: String, private val text: String) {
        /**
         * Only the text is translated, with the I18n passed in. The id stays fixed so that it can
         * be matched when the IDE sends it back.
         */
        fun toResponseAction(i18n: I18n) = RecentProjectsResponse.ErrorAction(id, i18n.tr(text))
    }

    data object ViewEnvironmentAction : Action("viewEnvironment", "View environment in Toolbox")

    data object CollectLogsAction : Action("collectLogs", "Collect logs")

    /**
     * As an extension on CoroutineScope, the launched job belongs to the caller, and cancelling
     * that scope drops the UI event.
     */
    fun CoroutineScope.viewEnvironmentInToolbox(environmentId: String) {
        /**
         * The lookup runs before launch, so a missing environment never starts a coroutine.
         */
        val environment = find(environmentId) ?: return
        launch {
            // The event carries the provider's id together with the environment id.
            uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(environment.id.providerId.id, environmentId))
        }
    }

    fun CoroutineScope.collectEnvironmentLogs(environmentId: String) {
        val environment = find(environmentId) ?: return
        launch {
            // The archive is only logged. Nothing is returned to the IDE.
            val archive = logArchiveCollector.collectAllLogs(environment.id, environment.name.value)
            Logger.info { "Logs of environment $environmentId collected: $archive" }
        }
    }

    /**
     * The search uses the values the providers hold at call time. If two providers share an
     * environment id, the first in provider order wins.
     */
    private fun find(environmentId: String): DevEnvironment? =
        devEnvironmentManager.providers.value
            .flatMap { it.environments.value }
            .firstOrNull { it.id.environmentId == environmentId }
            .also { if (it == null) Logger.warn("No environment $environmentId to act on") }
}
