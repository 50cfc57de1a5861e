/*
 * Remembers a popup-event filler that marks each logged UI popup event as a mouse action, not
 * manually installed, with the given action and selected item. It is recreated only when either
 * argument changes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

@Composable
internal fun rememberInstalledToolMenuPopupLogger(
    menuAction: FusEnums.UIAction,
    uiSelectedItem: FusEnums.UISelectedItem
) = remember(menuAction, uiSelectedItem) { { it: FusFieldDescriptions.UIPopupEvent ->
    it.generator = FusEnums.UIGenerator.MOUSE
    it.manuallyInstalled = false
    it.action = menuAction
    it.selectedItem = uiSelectedItem
} }
