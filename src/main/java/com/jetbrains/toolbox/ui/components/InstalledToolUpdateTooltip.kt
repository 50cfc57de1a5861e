/*
 * Remembers tooltip content for an update entry. The focus flag is read on each composition, so
 * the tooltip switches between a hotkey tooltip and a plain one, both showing the update's display
 * name.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.navigation.updateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

@Composable
internal fun rememberInstalledToolUpdateTooltip(
    updateItem: InstalledToolViewState.UpdateItem,
    isFocusedState: MutableState<Boolean>
) = remember<@Composable () -> Unit>(updateItem, isFocusedState) { {
    // The hotkey hint is only shown while the tool row is focused
    if (isFocusedState.value) {
        // updateSelectedTool is passed as the hotkey hint shown beside the name.
        HotkeyTooltip(updateItem.displayName, updateSelectedTool)
    } else {
        Tooltip(updateItem.displayName)
    }
} }
