/*
 * Shows the confirmation dialog for restarting to finish a self-update, or a notice that blocks
 * it. If any tool is being modified, the dialog has only an OK button, and that button calls
 * onCancel. Otherwise Restart Now calls onRestart and Cancel calls onCancel. The message wording
 * and its singular or plural form depend on the tool or connection count passed in.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.EventGenerator

@Composable
internal fun RestartToUpdateDialog(
    activeConnectionsCount: Int,
    nonIdleToolsCount: Int,
    onRestart: (EventGenerator) -> Unit,
    onCancel: (EventGenerator) -> Unit
) {
    val i18n = localI18n.current
    // The tool check comes before the connection check. With 2 tools being modified and 3 active
    // connections, only the tools notice is shown.
    if (nonIdleToolsCount > 0) {
        val dialogText = trn(
            i18n, "{0,number,integer} tool is being modified. You will be able to update the Toolbox App once the modification is complete.",
            "{0,number,integer} tools are being modified. You will be able to update the Toolbox App once all modifications are complete.", nonIdleToolsCount, nonIdleToolsCount)
        // The only button goes to onCancel, so this branch offers no way to restart.
        Dialog(primaryButton = i18n.tr("OK"), onPrimaryAction = onCancel) {
            Text(dialogText)
        }
    } else {
        // With zero connections the message is plain and asks nothing. Any other count warns that
        // those connections end when the app restarts.
        val text = if (activeConnectionsCount == 0) {
            i18n.tr("You can safely restart the Toolbox App to complete the update.")
        } else {
            trn(
                i18n, "You currently have {0,number,integer} active connection. It will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                "You currently have {0,number,integer} active connections. They will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                activeConnectionsCount, activeConnectionsCount)
        }
        Dialog(
            primaryButton = i18n.tr("Restart Now"), onPrimaryAction = onRestart, dismissButton = i18n.tr(
                "Cancel"), onDismissAction = onCancel
        ) { Text(text) }
    }
}
