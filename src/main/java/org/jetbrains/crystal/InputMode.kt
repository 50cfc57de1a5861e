package org.jetbrains.crystal

import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * Switches to keyboard input mode (which shows focus) unless it is on already.
 */
fun InputModeManager.ensureKeyboardInputMode() {
    if (inputMode != InputMode.Keyboard) requestInputMode(InputMode.Keyboard)
}
