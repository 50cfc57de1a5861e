/*
 * Hides the shell's window, suspending until hideWindow returns.
 */
package com.jetbrains.toolbox.ui

private class InstallNavigateBackShortcutHideWindow(private val shell: TrayWidgetShell) {
    suspend operator fun invoke() {
        shell.windowManager.hideWindow()
    }
}
