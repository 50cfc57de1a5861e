/*
 * Renders the dialog title string in the theme's onSurface color with the dialog title style,
 * without the alpha that the text and notice apply; it is called as a composable.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.decorations.dialogTitle

/**
 * Title of the update dialog.
 */
internal class ToolboxUpdateDialogTitle(private val title: String) {

    @Composable
    operator fun invoke() {
        Text(
            text = title,
            color = MaterialTheme.colors.onSurface,
            style = MaterialTheme.typography.dialogTitle
        )
    }
}
