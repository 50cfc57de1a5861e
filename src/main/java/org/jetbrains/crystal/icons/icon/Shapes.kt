/*
 * Builds the placeholder disc icons. disc traces a filled circle of radius 9 centred in a 24-unit
 * viewport, and each icon is built lazily on first use and then shared by its getter.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

private fun disc(name: String, color: Color): ImageVector =
    ImageVector.Builder(name = name, defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f)
        .apply {
            path(fill = SolidColor(color)) {
                moveTo(12.0f, 3.0f)
                // Two half-circle arcs go from (12,3) down 18 units to (12,21) and back up again,
                // which closes a full circle of radius 9.
                arcToRelative(9.0f, 9.0f, 0.0f, true, true, 0.0f, 18.0f)
                arcToRelative(9.0f, 9.0f, 0.0f, true, true, 0.0f, -18.0f)
                close()
            }
        }.build()

private val errorIcon by lazy { disc("error", Color(0xFFE55765)) }
private val clearIcon by lazy { disc("Clear", Color(0xFF6C707E)) }

/**
 * Placeholder art: a red disc.
 */
val Icon.error: ImageVector get() = errorIcon

/**
 * Placeholder art: a gray disc.
 */
val Icon.Clear: ImageVector get() = clearIcon
