/*
 * Enumerates form fields as highlight targets, each carrying a human-readable label that can
 * differ from its constant name.
 */
package com.jetbrains.toolbox.ui.components.form

import org.jetbrains.crystal.decorations.HighlightTarget

enum class FormFields(val readableName: String): HighlightTarget {
    Account("Account"),
    Help("Help"),
    DiskUsage("Disk usage"),
    Proxy("Proxy"),
    ShellScripts("Shell scripts"),
    Troubleshooting("Troubleshooting"),
    TroubleshootLogin("Troubleshoot login")
}
