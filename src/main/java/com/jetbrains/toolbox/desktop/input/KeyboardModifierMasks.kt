/*
 * Defines file-private bit flags, each a distinct power of two, so modifier and lock states can be
 * OR-ed into a single Int.
 */
package com.jetbrains.toolbox.desktop.input

private object KeyboardModifierMasks {
  const val CtrlPressed = 1
  const val MetaPressed = 2
  const val AltPressed = 4
  const val AltGraphPressed = 8
  const val ShiftPressed = 16
  const val FunctionPressed = 32
  const val CapsLockOn = 64
  const val ScrollLockOn = 128
  const val NumLockOn = 256
}
