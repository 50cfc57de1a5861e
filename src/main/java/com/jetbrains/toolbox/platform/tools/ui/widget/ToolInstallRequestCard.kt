/*
 * Shows an in-progress install request as a tool card. The scaffold gets the tool info and a
 * progress badge, and its body holds a status row with the localized progress title and a bar
 * driven by the progress value.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.layout.Badge

@Composable
fun ToolInstallRequestCard(
    entity: ToolInstallRequestEntity,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
) {
    val toolInfo = entity.toolInfo
    val progress = entity.progress
    val statusText = progress.title
    val isCancelable = progress.isCancellable

    val i18n = localI18n.current

    ToolCardScaffold(
        toolInfo = toolInfo,
        badge = Badge.Progress,
        modifier = modifier,
        false,
    ) {
        ToolCardStatusRow(
            text = statusText.localize(i18n),
            onCancel = onCancel.takeIf { isCancelable },
        )
        ToolCardProgressBar(progress = progress.value)
    }
}
