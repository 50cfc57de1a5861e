/*
 * A single-method fun interface, so any lambda can implement this unregister handle.
 */
package com.jetbrains.app.desktop.compose.input

fun interface ShortcutRegistration {
  fun unregister()
}
