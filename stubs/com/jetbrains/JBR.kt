// Stand-in for the extension API of the JetBrains Runtime. This JDK is not that runtime, so every
// extension reports itself unavailable and the program keeps the system window decorations.
package com.jetbrains

object JBR {
  @JvmStatic
  fun isAvailable(): Boolean = false

  @JvmStatic
  fun isWindowDecorationsSupported(): Boolean = false

  /** The window decorations extension, or null where the runtime has none (always here). */
  @JvmStatic
  fun getWindowDecorations(): WindowDecorations? = null
}
