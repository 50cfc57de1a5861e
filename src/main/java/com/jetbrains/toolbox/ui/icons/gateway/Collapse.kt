/*
 * Lazily builds and caches a 16×16 outline icon of two right-pointing chevrons, exposed as an
 * extension property on Gateway. The getter checks the file-private field first and builds the
 * vector only on the first read, so every later read returns that same instance.
 */
package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Round
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.icons.Gateway

val Gateway.Collapse: ImageVector
    get() {
        // The `!!` here and at the return cannot throw, because the field is only ever assigned
        // the non-null result of `build()`.
        if (_collapse != null) {
            return _collapse!!
        }
        _collapse = Builder(name = "Collapse", defaultWidth = 16f.dp, defaultHeight = 16f.dp,
                viewportWidth = 16f, viewportHeight = 16f).apply {
            // A fully transparent fill leaves only the 1-unit light-gray stroke visible, and the
            // round caps soften the open ends. This chevron runs from (9.5, 11) to its tip at
            // (12.5, 8) and back to (9.5, 5), so it is 3 units deep.
            path(fill = SolidColor(Color(0x00000000)), stroke = SolidColor(Color(0xFFD6D7D8)),
                    strokeLineWidth = 1f, strokeLineCap = Round, pathFillType = NonZero) {
                moveTo(9.5f, 11f)
                lineTo(12.5f, 8f)
                lineTo(9.5f, 5f)
            }
            path(fill = SolidColor(Color(0x00000000)), stroke = SolidColor(Color(0xFFD6D7D8)),
                    strokeLineWidth = 1f, strokeLineCap = Round, pathFillType = NonZero) {
                // Same chevron shape, shifted 6 units left, with its tip at (6.5, 8) and traced
                // top to bottom.
                moveTo(3.5f, 5f)
                lineTo(6.5f, 8f)
                lineTo(3.5f, 11f)
            }
        }.build()
        return _collapse!!
    }

private var _collapse: ImageVector? = null
