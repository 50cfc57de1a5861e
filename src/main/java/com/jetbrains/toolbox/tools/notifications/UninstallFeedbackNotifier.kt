/*
 * Watches channel transitions for an Uninstalled state reached through an Uninstalled event. In a
 * separate coroutine it then looks up the tool's feedback link among the available tools and shows
 * a snackbar if the link exists and no other channel still holds the tool. The snackbar's result
 * decides whether the link is opened.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Once a tool is uninstalled, asks the user for feedback when the feed gives the tool a feedback page, and opens
 * the page if the user agrees.
 */
class UninstallFeedbackNotifier(
    transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>,
    private val model: StateFlow<Map<ChannelId, ChannelState>>,
    private val availableToolsFacade: AvailableToolsFacade,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val scope: CoroutineScope,
) {
    init {
        scope.launch {
            transitions.collect { transition ->
                val uninstalled = transition.toState as? ChannelState.Uninstalled ?: return@collect
                // Each request gets its own coroutine, so a snackbar waiting on the user does not
                // hold up further transitions; an Uninstalled state reached by any other event is
                // skipped.
                if (transition.event is ChannelEvent.Uninstalled) scope.launch { askForFeedback(uninstalled) }
            }
        }
    }

    private suspend fun askForFeedback(state: ChannelState.Uninstalled) {
        val toolId = state.tool.toolId
        // A missing tool entry, uninstall section or feedback entry each end the request without
        // showing anything.
        val feedback = availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(setOf(toolId)))?.uninstall?.feedback ?: return
        // Another channel still holding the tool means the tool itself stays.
        if (model.value.values.any { it.tool.toolId == toolId && it !is ChannelState.Uninstalled }) return
        val result = snackbarManager.showSnackbar(snackbarManager.uninstallFeedback(state.tool.toolName))
        // Both the primary action and a performed action count as agreement; any other result
        // opens nothing.
        if (result == SnackbarResult.PrimaryAction || result == SnackbarResult.ActionPerformed) {
            urlHandler.openUrl(feedback.url)
        }
    }
}
