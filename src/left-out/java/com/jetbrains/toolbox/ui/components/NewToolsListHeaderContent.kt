/*
 * Renders the available-tools column header as a composable function object, feeding the list size
 * and flags to ColumnHeader and filling its slot with a hotkey button driven by the visibility
 * state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ui.navigation.hideAvailableTools
import com.jetbrains.toolbox.viewmodel.AvailableToolViewState
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

/**
 * Header for the available-tools column; shows the filtered count and whether unseen fresh tools
 * exist.
 */
class NewToolsListHeaderContent(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val anyUnseenFreshTools: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val i18n: I18n,
    private val onHideAvailableTools: () -> Unit
) : @Composable () -> Unit {
    /**
     * Reading the visibility State's value here makes Compose recompose this header whenever that
     * state changes.
     */
    @Composable
    override fun invoke() {
        // isCollapsed inverts visibility, so a visible list gives false.
        ColumnHeader(
            count = filteredAvailableTools.size,
            isCollapsed = !finalAvailableToolsVisibility.value,
            hasFreshTools = anyUnseenFreshTools
        ) {
            // The text follows the current visibility, showing "Hide" while visible and "Show"
            // otherwise, but both cases run the same onHideAvailableTools callback.
            BoxWithHotkey(
                hotkey = hideAvailableTools, text =
                if (finalAvailableToolsVisibility.value) i18n.tr(
                    "Hide available tools"
                ) else i18n.tr(
                    "Show available tools"
                ), onClick = { onHideAvailableTools() }) {
                // The label receives the same i18n instance used for the button text.
                HotkeyLabel(i18n = i18n)
            }
        }
    }
}
