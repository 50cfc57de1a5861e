/*
 * Maps a Compose key to InputKey through its platform native key code.
 */
package com.jetbrains.toolbox.ex.compose.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import com.jetbrains.toolbox.desktop.input.InputKey

fun Key.toInputKey(): InputKey = InputKey.fromNativeCode(nativeKeyCode)
