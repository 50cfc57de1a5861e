/*
 * Nested objects forward each read to the icon set or the palette, so nothing is stored here.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning
import org.jetbrains.crystal.theme.CrystalPalette

/** Crystal's icons and colours under one name. */
object Crystal {
    object Action {
        object Icons {
            val Warning: ImageVector get() = Icon.Warning
        }
    }

    object Palette {
        /**
         * This is a composable getter that reads the red status colour, so it can only be called
         * inside composition.
         */
        val status_error: Color @Composable get() = CrystalPalette.Statuses.red.current
    }
}
