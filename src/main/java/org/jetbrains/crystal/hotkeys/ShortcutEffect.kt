package org.jetbrains.crystal.hotkeys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut

/**
 * Runs [action] on [hotkey] (and its aliases) while this is composed; the key counts as handled
 * only when [action] returns true.
 */
@Composable
fun ShortcutEffect(hotkey: Hotkey, action: () -> Boolean) {
    val currentAction by rememberUpdatedState(action)
    val keyboardRuntime = LocalKeyboardRuntime.current
    DisposableEffect(hotkey, keyboardRuntime) {
        val registrations = (listOf(hotkey) + hotkey.aliases).map {
            keyboardRuntime.registerLocal(Shortcut(it, false) { currentAction() })
        }
        onDispose { registrations.forEach { it.unregister() } }
    }
}
