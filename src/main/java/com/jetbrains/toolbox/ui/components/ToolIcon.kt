package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage

/**
 * Default edge length for every ToolIcon that does not pass its own size.
 */
private val DefaultToolIconSize = 6.unit

/**
 * A component that displays a tool icon.
 * Supports enabling and disabling; a disabled icon is drawn in black and white.
 *
 * @param icon The image to display
 * @param modifier Modifiers applied to the icon composable
 * @param size Size of the icon. Default is [DefaultToolIconSize]
 * @param enabled Whether the icon is enabled or disabled. When disabled, applies a black and white filter.
 */
@Composable
fun ToolIcon(
    icon: Image?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // The fixed size goes first, then the caller's modifier is chained after it. No content
    // description is given, so the icon is treated as decorative. A disabled icon is only
    // recolored and is drawn the same size.
    Image(
        image = (icon ?: Image.Empty).uiImage,
        contentDescription = null,
        modifier = Modifier.size(size).then(modifier),
        colorFilter = if (enabled) null else ColorFilter.blackAndWhite()
    )
}
