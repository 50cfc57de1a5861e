/*
 * Shows a translated "Update all" link inside a hotkey box. The shortcut and a mouse click both
 * call the same onClick, passing HOTKEY or MOUSE, so the caller can tell which input started the
 * update.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.updateAll
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

@Composable
fun UpdateAllLink(
    modifier: Modifier = Modifier,
    linkModifier: Modifier = Modifier,
    onClick: (uiGenerator: FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current
    val buttonText = i18n.tr("Update all")
    // The translated label is also the hotkey tooltip, so the hint matches the link text.
    BoxWithHotkey(hotkey = updateAll, tooltip = buttonText, modifier = modifier, action = { onClick(FusEnums.UIGenerator.HOTKEY) }) {
        Link(buttonText, linkModifier, onClick = { onClick(FusEnums.UIGenerator.MOUSE) })
    }
}
