/*
 * Holds shared icon lambdas that take a size and a tint, so a server card can draw an error icon
 * or a progress spinner at any size and colour.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

internal object `ComposableSingletons$ServersCardsKt` {
    /**
     * Draws the generic error image at the given size and tint.
     */
    internal val `lambda$-524329265`: @Composable (Dp, Color) -> Unit = { size, tint ->
        Icon(GenericImageKeys.error, size = size, tint = tint)
    }

    /**
     * The spinner is sized by the size argument, the tint sets its colour, and its stroke width is
     * fixed at 1 dp.
     */
    internal val `lambda$-1192368448`: @Composable (Dp, Color) -> Unit = { size, tint ->
        CircularProgressIndicator(Modifier.size(size), tint, 1.dp)
    }

    /**
     * Has the same body as the first error lambda but is a separate instance.
     */
    internal val `lambda$1137280142`: @Composable (Dp, Color) -> Unit = { size, tint ->
        Icon(GenericImageKeys.error, size = size, tint = tint)
    }
}
