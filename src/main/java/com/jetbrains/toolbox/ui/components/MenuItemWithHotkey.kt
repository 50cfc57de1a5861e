package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import org.jetbrains.crystal.SecondaryText

/**
 * The content of a menu item with its hotkey at the end, in secondary text. Without a hotkey only the content shows.
 */
@Composable
fun MenuItemWithHotkey(hotkey: Hotkey?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { content() }
        if (hotkey != null) {
            Spacer(Modifier.width(2.unit))
            SecondaryText(hotkey.format())
        }
    }
}

/**
 * A menu item's text with the first direct hotkey bound to [actionId].
 */
@Composable
fun MenuItemWithHotkey(text: String, actionId: ActionId, modifier: Modifier = Modifier) {
    val hotkey = LocalDirectShortcutResolver.current.allDirectHotkeys(actionId).firstOrNull()
    MenuItemWithHotkey(hotkey, modifier) { Text(text) }
}
