/*
 * Wraps content in a Box that lets the user move through the navigator's screen history with the
 * mouse back/forward buttons and with hotkeys. It observes the navigator's previous and next
 * screen flows, so each input route is active only while there is a screen to go to in that
 * direction.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.navigateBackInHistory
import com.jetbrains.toolbox.ui.navigation.navigateForwardInHistory
import org.jetbrains.crystal.hotkeys.HotkeyEffect

@Composable
fun withHistoryNavigation(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable () -> Unit,
) {
  // When disabled, the modifier still applies, but no navigator is read and no pointer handler or
  // hotkey is attached.
  if (!enabled) return Box(modifier) { content() }

  val navigator = LocalNavigator.current

  // Collecting as state recomposes this wrapper whenever the history changes, refreshing the flags
  // and hotkey registration below.
  val prevScreen by navigator.previousScreen.collectAsState()
  val nextScreen by navigator.nextScreen.collectAsState()

  val hasPrevScreen = prevScreen != null
  val hasNextScreen = nextScreen != null

  val isOsLinux = Os.isLinux

  // Back/forward mouse buttons navigate the history on every platform except Linux
  val allowNavigateBackWithPointer = hasPrevScreen && !isOsLinux
  val allowNavigateForwardWithPointer = hasNextScreen && !isOsLinux
  Box(modifier = modifier.onPointerEvent(PointerEventType.Press) { event ->
    if (allowNavigateBackWithPointer && event.buttons.isBackPressed) {
      // Acting only on unconsumed changes, then consuming them all, means nested wrappers navigate
      // once per press.
      if (event.changes.any { !it.isConsumed }) {
        event.changes.forEach { it.consume() }
        navigator.back()
      }
    }

    if (allowNavigateForwardWithPointer && event.buttons.isForwardPressed) {
      if (event.changes.any { !it.isConsumed }) {
        event.changes.forEach { it.consume() }
        navigator.forward()
      }
    }
  }) {
    content()
    // Each hotkey stays in composition only while its target screen exists.
    if (hasPrevScreen) {
      HotkeyEffect(navigateBackInHistory) {
        navigator.back()
      }
    }

    if (hasNextScreen) {
      HotkeyEffect(navigateForwardInHistory) {
        navigator.forward()
      }
    }
  }
}
