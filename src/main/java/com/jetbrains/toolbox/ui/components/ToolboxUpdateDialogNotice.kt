/*
 * Renders a notice string at high content alpha in the dialog text style, capped at three lines.
 * Callers invoke an instance like a composable function, so the call must run inside a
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
 * Notice of the update dialog, limited to three lines.
 */
internal class ToolboxUpdateDialogNotice(private val notice: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = notice,
            modifier = Modifier.alpha(ContentAlpha.high),
            maxLines = 3,
            style = MaterialTheme.typography.dialogText
        )
    }
}
