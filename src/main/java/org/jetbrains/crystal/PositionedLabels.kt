/*
 * Shows a Label with one spacing unit of start padding, added after the caller's modifier, for
 * text placed to the right of another element.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit

object PositionedLabels {
    @Composable
    fun right(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier,
    ) {
        Label(
            text = text,
            modifier = modifier.padding(start = getUnit(1)),
            enabled = enabled
        )
    }
}
