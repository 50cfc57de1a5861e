/*
 * Merges two issue sources for one connection into a single shared flow of problem reports for the
 * client: issues pushed by a plugin flow and reports raised by Toolbox itself. Any change to
 * either source or to the i18n state re-runs the merge. Fix actions are not sent to the client;
 * they are kept in two slots keyed by the parity of the report id. When the client asks for a fix,
 * the request is honoured only if its id still matches the latest report from that source.
 * collectPluginIssues must be run in a coroutine for plugin issues to appear at all.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.shareIn
import org.tinylog.kotlin.Logger

/**
 * Tracks issues for a specific connection [targetEnvironment] from various sources.
 * It merges [EnvironmentIssue] from plugins and our internal [ToolboxToClientMessage.ProblemReport].
 */
class ClientConnectionIssueTracker(
    private val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
    private val i18n: I18nManager,
    private val scope: CoroutineScope
) {
    // Issue sources
    private val issueFromPlugin = MutableStateFlow<EnvironmentIssue?>(null)
    private val issueFromTbx = MutableStateFlow<ToolboxToClientMessage.ProblemReport?>(null)

    // Merged state
    val issueFlow: Flow<ToolboxToClientMessage.ProblemReport?> =
        combine(issueFromPlugin, issueFromTbx, i18n.state) { pluginIssue, tbxIssue, i18n ->
        // a fatal Toolbox issue overrides the plugin issue
        when {
            // A fatal Toolbox report wins. Otherwise a plugin issue wins over a non-fatal Toolbox
            // report, for example a progress report next to a plugin issue yields the plugin
            // issue.
            tbxIssue != null && tbxIssue.isFatal -> tbxIssue
            else ->
                // prefer the pluginIssue and localize with user language
                pluginIssue?.asProblemReport(i18n) ?: tbxIssue
        }
    }.shareIn(scope, SharingStarted.Eagerly, 3)

    /**
     * Pairs a report id with the fix callbacks that were offered under that id, in the client's
     * index order.
     */
    private data class FixReferenceHolder(val uid: Long, val actions: List<() -> Unit>)

    /**
     * Slot 0 holds Toolbox-reported fixes and slot 1 holds plugin fixes. Each new report from a
     * source overwrites its slot, so older ids from that source become stale.
     */
    private val fixReferences = arrayOfNulls<FixReferenceHolder>(2)
    /**
     * Only incremented for reports that carry actions, so ids stay unique per slot.
     */
    private var lastFixId = AtomicLong()

    suspend fun collectPluginIssues(flow: Flow<EnvironmentIssue>) {
        try {
            flow.collect { state ->
                Logger.debug { "Plugin reported $state on $targetEnvironment" }
                issueFromPlugin.value = state
            }
        } finally {
            Logger.debug { "Plugin issue flow ended/cancelled on $targetEnvironment" }
            // Runs on completion, failure or cancellation, so a finished plugin no longer shows
            // its last issue.
            issueFromPlugin.value = null
        }
    }

    /**
     * Called from the merge on every emission, including a language change, so each call gets a
     * new id and replaces slot 1.
     */
    private fun EnvironmentIssue.asProblemReport(i18n: I18n): ToolboxToClientMessage.ProblemReport? {
        val description = localize(description, i18n)
        val isTransient = isTransient
        val isFatal = isFatal

        val actions = fixes.map { f ->
            ProblemFix(localize(f.label, i18n), f::run)
        }
        return problemWithFixes(description, 1, isTransient, isFatal, false, null, actions)
    }

    private fun sendProblem(problemReport: ToolboxToClientMessage.ProblemReport?) {
        this.issueFromTbx.value = problemReport
    }

    private fun problemWithFixes(
        message: String,
        idBias: Int,
        canSolveItself: Boolean,
        isFatal: Boolean,
        seamlessReconnectImpossible: Boolean,
        problemId: String?,
        actions: List<ProblemFix>
    ): ToolboxToClientMessage.ProblemReport {
        // For example, if the counter is at 4 and idBias is 1, the id is 5 * 2 + 1 = 11, and 11 %
        // 2 selects slot 1. With no actions the id is 0, and the slot is still overwritten with an
        // empty list.
        val id = if (actions.isNotEmpty()) {
            // idBias sets the parity of the id, which selects the holder slot
            lastFixId.incrementAndGet() * 2 + idBias
        } else 0L

        // convert to the version referenceable by a list
        fixReferences[idBias] = FixReferenceHolder(id, actions.map(ProblemFix::action))

        val fixes = actions.map(ProblemFix::text)
        val commonFixes = actions.map { ToolboxToClientMessage.FixAction(it.text, it.isRepeatable) }
        return ToolboxToClientMessage.ProblemReport(
            id,
            message,
            canSolveItself,
            isFatal,
            fixes,
            commonFixes,
            seamlessReconnectImpossible,
            problemId
        )
    }

    fun invokeFix(request: ClientToToolboxMessage.ProblemFixExecute) {
        // The parity of the uid picks the slot that problemWithFixes wrote.
        val currentFixes = fixReferences[(request.uid % 2).toInt()]
        val targetFix = currentFixes?.actions?.getOrNull(request.action)
        // The uid must equal the slot's current id and the index must be in range, otherwise the
        // request is only logged.
        if (currentFixes != null && request.uid == currentFixes.uid && targetFix != null) {
            targetFix.invoke()
        } else {
            Logger.info("Client for $targetEnvironment requested execution of a stale fix $request with current fixes $currentFixes")
        }
    }

    fun reportProblemWithFixes(
        message: String,
        actions: List<ProblemFix>,
        seamlessReconnectImpossible: Boolean = false,
        problemId: String? = null
    ) {
        // Toolbox fixes use idBias 0, so they always land in slot 0 with an even id.
        sendProblem(problemWithFixes(message, 0, false, false, seamlessReconnectImpossible, problemId, actions))
    }

    fun reportProgressProblem(message: String) {
        // Replaces the Toolbox report and leaves the fix slots untouched.
        sendProblem(ToolboxToClientMessage.progressProblem(message))
    }

    fun reportNonFatalProblem(message: String) {
        sendProblem(ToolboxToClientMessage.nonFatalProblem(message))
    }

    fun clearToolboxIssue() {
        issueFromTbx.value = null
    }
}
