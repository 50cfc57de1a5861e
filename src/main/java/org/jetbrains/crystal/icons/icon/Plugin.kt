/*
 * Builds the Plugin icon as a 16 by 16 dp vector on first read and caches it in a file-private
 * variable, so later reads return the same ImageVector. One even-odd filled path without stroke
 * holds three closed subpaths.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

public val Icon.Plugin: ImageVector
    get() {
        if (_pluginIcon != null) {
            return _pluginIcon!!
        }
        // Viewport and default size are both 16, so one path unit is one dp.
        _pluginIcon = Builder(name = "PluginIcon", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).path(fill =
                SolidColor(Color(0xFFD6D7D8)), fillAlpha = 1.0f, stroke = null,
                strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = Butt,
                strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                EvenOdd) {
            // Inner contour, 7 wide and 8 tall with radius 3 left corners; it lies inside the next
            // subpath, so even-odd fill turns it into a hole.
            moveTo(11.0f, 4.0f)
            lineTo(7.0f, 4.0f)
            arcTo(3.0f, 3.0f, 0.0f, false, false, 4.0f, 7.0f)
            lineTo(4.0f, 9.0f)
            arcTo(3.0f, 3.0f, 0.0f, false, false, 7.0f, 12.0f)
            lineTo(11.0f, 12.0f)
            lineTo(11.0f, 11.0f)
            lineTo(11.0f, 10.0f)
            lineTo(11.0f, 6.0f)
            lineTo(11.0f, 5.0f)
            lineTo(11.0f, 4.0f)
            close()
            // Outer contour, one unit larger all round, plus two bars reaching x 16 at y 5 to 6
            // and 10 to 11 with half-unit round ends.
            moveTo(12.0f, 5.0f)
            lineTo(12.0f, 4.0f)
            arcTo(1.0f, 1.0f, 0.0f, false, false, 11.0f, 3.0f)
            lineTo(7.0f, 3.0f)
            arcTo(4.0f, 4.0f, 0.0f, false, false, 3.0f, 7.0f)
            lineTo(3.0f, 9.0f)
            arcTo(4.0f, 4.0f, 0.0f, false, false, 7.0f, 13.0f)
            lineTo(11.0f, 13.0f)
            arcTo(1.0f, 1.0f, 0.0f, false, false, 12.0f, 12.0f)
            lineTo(12.0f, 11.0f)
            lineTo(15.5f, 11.0f)
            arcTo(0.5f, 0.5f, 0.0f, false, false, 16.0f, 10.5f)
            arcTo(0.5f, 0.5f, 0.0f, false, false, 15.5f, 10.0f)
            lineTo(12.0f, 10.0f)
            lineTo(12.0f, 6.0f)
            lineTo(15.5f, 6.0f)
            arcTo(0.5f, 0.5f, 0.0f, false, false, 16.0f, 5.5f)
            arcTo(0.5f, 0.5f, 0.0f, false, false, 15.5f, 5.0f)
            lineTo(12.0f, 5.0f)
            close()
            // Solid 2 by 2 square from x 1 to 3, meeting the outer contour at x 3.
            moveTo(3.0f, 7.0f)
            lineTo(3.0f, 9.0f)
            lineTo(1.0f, 9.0f)
            lineTo(1.0f, 7.0f)
            lineTo(3.0f, 7.0f)
            close()
        }
        .build()
        return _pluginIcon!!
    }

/**
 * Null until the first read of Icon.Plugin and never reset here.
 */
private var _pluginIcon: ImageVector? = null
