// Stand-in for the theme of the IDE-style Compose component library (not served by any registry): the
// global text colour the program reads, taken from the current content colour.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object JewelTheme {
    val globalColors: GlobalColors
        @Composable get() = GlobalColors(TextColors(normal = LocalContentColor.current))
}

class GlobalColors(val text: TextColors)

class TextColors(val normal: Color)
