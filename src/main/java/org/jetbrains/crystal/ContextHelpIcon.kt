package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * A help icon shown beside a text: the [image], its accessible [text], and the help it opens.
 */
data class ContextHelpIcon(
    val image: ImageKey,
    val text: String,
    val onContextHelp: @Composable () -> Unit,
)
