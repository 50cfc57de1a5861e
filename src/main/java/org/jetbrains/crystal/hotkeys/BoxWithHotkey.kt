/*
 * Keeps keyboard shortcuts registered while a composable is in the composition, and wraps content
 * in a tooltip naming its hotkey. The subscription scope records each registration so disposal can
 * undo them all.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.app.desktop.compose.input.ShortcutRegistration

@Composable
fun DisposableShortcutSubscription(vararg input: Any?, block: ShortcutSubscriptionScope.() -> Unit) {
    // Read during composition because the effect lambda is not composable and cannot read
    // CompositionLocals.
    val keyboardRuntime = LocalKeyboardRuntime.current
    DisposableEffect(input) {
        val registrations = mutableListOf<ShortcutRegistration>()

        val scope = ShortcutSubscriptionScope(keyboardRuntime, registrations)

        scope.block()

        // Unregistering here stops a rerun or removal from leaving old shortcuts active.
        onDispose {
            registrations.forEach { it.unregister() }
        }
    }
}

@Composable
fun HotkeyEffect(
    hotkey: Hotkey,
    action: () -> Unit,
) {
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey = hotkey, action = action)
        // Each alias fires the same action as the main hotkey.
        hotkey.aliases.forEach { addShortcut(hotkey = it, action = action) }
    }
}

@Composable
fun BoxWithHotkey(
    hotkey: Hotkey,
    tooltip: String,
    modifier: Modifier = Modifier,
    action: () -> Unit,
    block: @Composable () -> Unit,
) {
    TooltipArea(
        tooltip = {
            HotkeyTooltip(tooltip, hotkey)
        },
        modifier = modifier,
    ) {
        block()
    }
    // Registered beside the TooltipArea, so the shortcut works whether or not the tooltip shows.
    HotkeyEffect(hotkey, action)
}
