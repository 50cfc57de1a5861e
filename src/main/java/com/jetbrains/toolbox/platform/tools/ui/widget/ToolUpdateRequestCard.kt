/*
 * Renders one tool's update request as a card. It reads the tool info, progress and update status
 * from the entity and picks a badge. It then fills the shared tool card scaffold with a status
 * row, an optional progress bar and an optional restart button. The update status decides which
 * controls appear, and a null callback leaves its control out.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.Badge

/**
 * Card displaying the state of a tool [ToolUpdateRequestEntity].
 *
 * Shows a cancel action while a cancellable update is in progress,
 * and a "Restart" button once the update is pending a restart.
 */
@Composable
fun ToolUpdateRequestCard(
    entity: ToolUpdateRequestEntity,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    onRestart: (() -> Unit)? = null,
) {
    val toolInfo = entity.toolInfo
    val progress = entity.progress
    val statusText = progress.title
    val isCancelable = progress.isCancellable
    val updateStatus = entity.updateStatus
    val i18n = LocalI18n.current

    // Only PENDING_RESTART gets the warning badge; every other status, IN_PROGRESS included, shows
    // the progress badge.
    val badge = when (updateStatus) {
        PENDING_RESTART -> Badge.Warning
        else -> Badge.Progress
    }

    ToolCardScaffold(
        toolInfo = toolInfo,
        badge = badge,
        modifier = modifier,
        trailing = {
            if (updateStatus == PENDING_RESTART && onRestart != null) {
                // Added only when the status is PENDING_RESTART and the caller passed onRestart;
                // otherwise the trailing slot renders nothing.
                Button(
                    text = i18n.tr("Restart"),
                    modifier = Modifier.testTag("ToolUpdateRequestCard.RestartButton"),
                    primary = true,
                    onClick = onRestart,
                )
            }
        },
    ) {
        ToolCardStatusRow(
            text = statusText.localize(i18n),
            onCancel = if (isCancelable && updateStatus == IN_PROGRESS) onCancel else null,
            cancelTestTag = "ToolUpdateRequestCard.CancelButton",
        )
        // The bar is drawn only while the update runs, using the raw progress value.
        if (updateStatus == IN_PROGRESS) {
            ToolCardProgressBar(progress.value)
        }
    }
}
