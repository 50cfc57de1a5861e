/*
 * Draws a translated "Update" button for one pending update item inside a tooltip area. By default
 * the tooltip shows the item's display name, and callers may pass their own.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.RichTooltip

@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = {
        RichTooltip {
            Text(updateItem.displayName)
        }
    },
) {
    val i18n = LocalI18n.current

    TooltipArea(
        tooltip = tooltip
    ) {
        // The button is enabled only once the item is ready to apply, and the caller's modifier
        // goes on the button rather than on the tooltip area.
        Button(
            text = i18n.tr("Update"),
            modifier = modifier,
            enabled = updateItem.isReadyToApply,
            onClick = onClick,
        )
    }
}
