/*
 * Gives a widget's content one shared keyboard-navigation state and binds Down, Up, PageDown,
 * PageUp, Home and End to move focus through that state's element list. The host remembers the
 * state, publishes it through LocalWidgetNavigation and hands the same object to
 * WidgetGlobalNavigation. Each handler finds a target index with currentIndex and moves focus
 * there through focusAtIndex.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import org.jetbrains.crystal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.ShortcutSubscriptionScope

/**
 * Provides the [WidgetNavigationState] of the enclosing [WidgetNavigationHost], or `null` outside of it.
 */

val LocalWidgetNavigation = staticCompositionLocalOf<WidgetNavigationState?> { null }

/**
 * Holds the keyboard-navigation state for its content and installs global
 * arrow-key / page-up / page-down / home / end shortcuts.
 *
 * Wrap your widget layout with this composable so that its content shares a single
 * navigation state.
 */
@Composable
fun WidgetNavigationHost(modifier: Modifier = Modifier, content: @Composable (() -> Unit)) {
    // Remembered so that one instance survives recomposition; the content and the shortcuts must
    // share it.
    val navigationState = remember { WidgetNavigationState() }

    CompositionLocalProvider(LocalWidgetNavigation provides navigationState) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            content()
        }
    }

    // Receives the state as a parameter rather than through LocalWidgetNavigation, so it can sit
    // outside the provider.
    WidgetGlobalNavigation(navigationState)
}

@Composable
private fun WidgetGlobalNavigation(state: WidgetNavigationState) {
    val inputModeManager = LocalInputModeManager.current
    val allElements = state.allElements
    val focusedKey = state.focusedElementKey

    // The handlers capture this snapshot of the list and the focused key. The lambda is rebuilt
    // whenever either of them, or the input mode manager, changes.
    val configure = remember(allElements, focusedKey, inputModeManager) {
        { scope: ShortcutSubscriptionScope ->
            scope.addShortcut(Key.DirectionDown, preventDefault = true) {
                if (allElements.isEmpty()) return@addShortcut
                val currentIndex = currentIndex(focusedKey, allElements)
                // Wraps around. With 4 elements, index 3 goes to 0, and with nothing focused (-1)
                // the next index is 0.
                val nextIndex = if (currentIndex < allElements.size - 1) currentIndex + 1 else 0
                focusAtIndex(allElements, inputModeManager, nextIndex)
            }
            scope.addShortcut(Key.DirectionUp, preventDefault = true) {
                if (allElements.isEmpty()) return@addShortcut
                val currentIndex = currentIndex(focusedKey, allElements)
                // With nothing focused (-1), or at index 0, this jumps to the last element.
                val previousIndex = if (currentIndex > 0) currentIndex - 1 else allElements.size - 1
                focusAtIndex(allElements, inputModeManager, previousIndex)
            }
            scope.addShortcut(Key.PageDown, preventDefault = true) {
                if (allElements.isEmpty()) return@addShortcut
                val currentIndex = currentIndex(focusedKey, allElements)
                // Jumps six ahead. With 10 elements, index 2 goes to 8, and index 7 goes to 13,
                // which is clamped to 9. Without focus it lands on index 5.
                val target = if (currentIndex < 0) 5 else currentIndex + 6
                focusAtIndex(allElements, inputModeManager, target.coerceAtMost(allElements.size - 1))
            }
            scope.addShortcut(Key.PageUp, preventDefault = true) {
                if (allElements.isEmpty()) return@addShortcut
                val currentIndex = currentIndex(focusedKey, allElements)
                // Without focus, 10 elements give index 4. With 3 elements the target is -3, which
                // is clamped to 0.
                val target = if (currentIndex < 0) allElements.size - 6 else currentIndex - 6
                focusAtIndex(allElements, inputModeManager, target.coerceAtLeast(0))
            }
            scope.addShortcut(Key.MoveHome, preventDefault = true) {
                if (allElements.isNotEmpty()) focusAtIndex(allElements, inputModeManager, 0)
            }
            scope.addShortcut(Key.MoveEnd, preventDefault = true) {
                if (allElements.isNotEmpty()) focusAtIndex(allElements, inputModeManager, allElements.size - 1)
            }
        }
    }

    // The list and the focused key are passed as keys along with the configure block, with Unit
    // used when nothing is focused.
    DisposableShortcutSubscription(*arrayOf(allElements, focusedKey ?: Unit), block = configure)
}

/**
 * Returns -1 when nothing is focused or the focused key is no longer in the list.
 */
private fun currentIndex(focusedKey: Any?, allElements: List<NavigableElement>) =
    focusedKey?.let { key -> allElements.indexOfFirst { it.key == key } } ?: -1

private fun focusAtIndex(
    allElements: List<NavigableElement>,
    inputModeManager: InputModeManager,
    index: Int,
) {
    // An index outside the list does nothing instead of throwing.
    val element = allElements.getOrNull(index) ?: return
    inputModeManager.ensureKeyboardInputMode()
    element.focusRequester.requestFocus()
}
