/*
 * Renders the dialog body string at high content alpha in the dialog text style with no line
 * limit, unlike the notice. An instance is called like a composable function from within a
 * composition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import org.jetbrains.crystal.decorations.dialogText

/**
 * Body text of the update dialog.
 */
internal class ToolboxUpdateDialogText(private val text: String) {

    @Composable
    operator fun invoke() {
        Text(
            text = text,
            modifier = Modifier.alpha(ContentAlpha.high),
            style = MaterialTheme.typography.dialogText
        )
    }
}
