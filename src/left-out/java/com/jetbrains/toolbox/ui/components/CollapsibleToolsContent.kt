/*
 * Renders the filtered available tools as the body of a collapsible column, one row per tool, and
 * sends each row's install action to the view model. The shared toggling flag is read by every row
 * as hideWaiting, so the rows recompose whenever that flag flips.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.traversal.traversalTarget

class CollapsibleToolsContent(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val togglingState: MutableState<Boolean>,
    private val toolsListViewModel: ToolsListViewModel,
    private val onToolInstalling: () -> Unit
) : @Composable (CollapsibleColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: CollapsibleColumnScope) {
        withSubcomposition(filteredAvailableTools) {
            // Keying by toolId lets each row keep its state when filtering changes the list; idx >
            // 0 draws a separator above every row except the first.
            filteredAvailableTools.forEachIndexed { idx, toolState ->
                key(toolState.toolId) {
                    AvailableTool(
                        tool = toolState, hideWaiting = togglingState.value,
                        withTopSeparator = idx > 0,
                        modifier = Modifier.traversalTarget(enabled = true)
                    ) {
                        // Install is requested before onToolInstalling runs, so the caller reacts
                        // only after the request is made.
                        toolsListViewModel.install(toolState)
                        onToolInstalling()
                    }
                }
            }
        }
    }
}
