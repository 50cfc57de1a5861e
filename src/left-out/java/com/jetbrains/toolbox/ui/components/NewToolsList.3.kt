/*
 * Renders one installed tool as a list row, plus a small fixed-height spacer placed between tool
 * groups. InstalledTool keeps the row's focus state in remembered state and builds localized
 * accessible text and an optional vendor line, then hands them to NewTool. Clicking launches the
 * tool with its default run-as mode. While an update is available and the channel is idle, an
 * update button is shown, and the update hotkey is registered only while the row is focused. The
 * tool menu always follows.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import com.jetbrains.app.desktop.compose.unit

@Composable
internal fun ToolsGroupSpacer() {
    Spacer(Modifier.height(4.5.unit))
}

@Composable
fun InstalledTool(toolState: InstalledToolViewState, toolsListViewModel: ToolsListViewModel, draggable: Boolean, opening: Boolean, suppressOnboarding: Boolean, onLaunchRequest: (RunAsMode) -> Unit, modifier: Modifier = Modifier, onUninstalling: (NewToolUninstallInfo) -> Unit) {
    val i18n = LocalI18n.current
    val isFocused = remember { mutableStateOf(false) }
    val name = toolState.name
    val icon = toolState.icon
    val s = toolState.accessibleContent.localize(i18n)
    // Keyed on the remembered holder, so NewTool gets the same callback on each recomposition; the
    // focus it records drives the hotkey gate and the update content.
    val onFocusChanged = remember(isFocused) { { it: FocusState -> isFocused.value = it.isFocused } }
    val modifier2 = modifier.onFocusChanged(onFocusChanged)
    val vendor = toolState.vendor
    // Null when the tool has no vendor, so no vendor line is passed.
    val s1 = vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) }
    // Tools with child tools are not launched by clicking the item itself
    val function = if (toolState.childTools.isEmpty()) remember(onLaunchRequest, toolState) { { onLaunchRequest.invoke(toolState.runAsModes.default) } } else null
    // The description's cancel action cancels work on this tool's channel through the view model.
    NewTool(name, icon, s, modifier2, s1, draggable = draggable, onClick = function, description = { ToolDescription(toolState, opening) { toolsListViewModel.cancel(toolState.channelId) } }) {
        val updateItem = toolState.updateItem
        // Any channel state other than Idle hides both the update button and its hotkey, even if
        // an update exists.
        if (updateItem != null && toolState.state is ChannelState.Idle) {
            // The update hotkey only applies to the focused tool
            if (isFocused.value) {
                HotkeyEffect(UpdateSelectedTool, InstalledToolHotkeyAction(toolsListViewModel, toolState))
            }
            // The spoken label replaces the button's own text with the tool name and a version
            // formatted by accessibleVersion.
            UpdateButton(updateItem, InstalledToolUpdateAction(toolsListViewModel, toolState), Modifier.padding(end = 0.5.unit).semantics(false, { text = AnnotatedString(i18n.tr("Update {{toolName}} to {{version}}", "toolName" to toolState.name, "version" to accessibleVersion(updateItem.distributionId.versionName))) }), { InstalledToolUpdateContent(updateItem, isFocused) })
        }
        InstalledToolMenu(toolState, toolsListViewModel, toolState.otherVersionsAreAvailable, suppressOnboarding, onLaunchRequest, onUninstalling)
    }
}
