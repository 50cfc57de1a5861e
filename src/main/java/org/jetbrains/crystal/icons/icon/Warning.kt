/*
 * Builds a 24 by 24 dp warning icon once and caches it for later reads. The getter checks the
 * file-level `_warning` field, and only on the first read fills a vector with one dark solid path
 * of three subpaths: a rounded triangle, a dot and a bar.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

/**
 * Extension properties have no backing field, so the cached value lives in `_warning`.
 */
public val Icon.Warning: ImageVector
    get() {
        if (_warning != null) {
            return _warning!!
        }
        // The viewport matches the default size, so path units map one-to-one to dp at default
        // size.
        _warning = Builder(name = "Warning", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // The dot and bar wind opposite to the triangle, so NonZero fill leaves them as
            // cut-outs.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
                    4.0f, pathFillType = NonZero) {
                moveTo(12.9459f, 3.5521f)
                lineTo(21.5199f, 18.4001f)
                curveTo(21.9439f, 19.1351f, 21.8499f, 20.0001f, 21.0009f, 20.0001f)
                horizontalLineTo(3.8549f)
                curveTo(3.0049f, 20.0001f, 2.0379f, 19.1351f, 2.4629f, 18.4001f)
                lineTo(11.0359f, 3.5521f)
                curveTo(11.233f, 3.211f, 11.597f, 3.001f, 11.9909f, 3.001f)
                curveTo(12.3848f, 3.001f, 12.7488f, 3.211f, 12.9459f, 3.5521f)
                close()
                // Four cubic quarter-arcs draw a circle of radius 1.5 centred at (11.9909,
                // 16.5001).
                moveTo(13.4909f, 16.5001f)
                curveTo(13.4909f, 15.6717f, 12.8193f, 15.0001f, 11.9909f, 15.0001f)
                curveTo(11.1624f, 15.0001f, 10.4909f, 15.6717f, 10.4909f, 16.5001f)
                curveTo(10.4909f, 17.3285f, 11.1624f, 18.0001f, 11.9909f, 18.0001f)
                curveTo(12.8193f, 18.0001f, 13.4909f, 17.3285f, 13.4909f, 16.5001f)
                close()
                // The bar is 2 units wide (x 11 to 13) and 5 units tall (y 8 to 13).
                moveTo(10.9999f, 8.0001f)
                verticalLineTo(13.0001f)
                horizontalLineTo(12.9999f)
                verticalLineTo(8.0001f)
                horizontalLineTo(10.9999f)
                close()
            }
        }
        .build()
        return _warning!!
    }

/**
 * This stays null until the first read of `Warning`.
 */
private var _warning: ImageVector? = null
