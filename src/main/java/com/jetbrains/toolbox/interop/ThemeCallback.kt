package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/** Called by the native library when the system switches between light and dark. */
fun interface ThemeCallback : Callback {
  fun invoke(isDark: Boolean)
}
