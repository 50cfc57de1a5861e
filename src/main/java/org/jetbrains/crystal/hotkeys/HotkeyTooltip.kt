/*
 * Shows a rich tooltip with optional text, then the given hotkeys formatted and joined by slashes,
 * in one baseline-aligned row.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun HotkeyTooltip(tooltip: String?, vararg hotkeys: Hotkey) {
    RichTooltip {
        HorizontalZebra(1.unit) {
            // Weight without fill keeps the text at its own width, limited by the space left in
            // the row.
            if (tooltip != null) Text(tooltip, Modifier.alignByBaseline().weight(1f, fill = false))
            // Two hotkeys show as their two formatted forms with one slash between; no hotkeys
            // give empty text.
            SecondaryText(hotkeys.joinToString("/") { Hotkey.format(it) }, Modifier.alignByBaseline())
        }
    }
}
