/*
 * Maps a Compose Key to an InputKey through the key's native platform key code.
 */
package com.jetbrains.app.desktop.compose.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode

import com.jetbrains.toolbox.desktop.input.InputKey

fun Key.toInputKey(): InputKey {
  return InputKey.fromNativeCode(nativeKeyCode)
}
