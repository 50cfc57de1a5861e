package com.jetbrains.toolbox.entry

/**
 * Settings of the JetBrains Runtime that must be made before AWT starts. On another runtime there
 * is nothing to set; windows then keep the system decorations (see ComposeWindowManager).
 */
object JBRSetup {
  fun setupJBR() {
    if (System.getProperty("java.vm.vendor")?.contains("JetBrains") != true) return
    // The runtime renders with its own font rasterizer; keep text antialiased like the system
    System.setProperty("awt.useSystemAAFontSettings", System.getProperty("awt.useSystemAAFontSettings") ?: "lcd")
  }
}
