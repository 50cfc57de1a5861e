/*
 * Lazily builds and caches a 16×16 red triangle with rounded corners as `Gateway.ConnectionError`.
 * The getter stores the built vector in a file-private field and reuses it on later reads.
 */
package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.icons.Gateway

/**
 * Cache for the built icon; it stays null until the first read.
 */
private var _error: ImageVector? = null

val Gateway.ConnectionError: ImageVector
    get() {
        if (_error != null) {
            return _error!!
        }
        _error = Builder(name = "ConnectionError", defaultWidth = 16f.dp, defaultHeight = 16f.dp,
                viewportWidth = 16f, viewportHeight = 16f).apply {
            // Fill only; the zero stroke width draws no outline.
            path(fill = SolidColor(Color(0xFFE05555)), fillAlpha = 1f, strokeLineWidth = 0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4f, pathFillType = NonZero) {
                // The outline is symmetric about x = 7.5 (6.5992 + 8.4008 = 15, and 3.0522 +
                // 11.9478 = 15). Each of the three curves rounds a corner: the apex near y = 2.8,
                // the bottom-right ending at (11.9478, 13), and the bottom-left. Straight edges
                // and the flat base at y = 13 join them.
                moveTo(6.5992f, 3.5361f)
                curveTo(7.0072f, 2.8213f, 7.9928f, 2.8213f, 8.4008f, 3.5361f)
                lineTo(12.8487f, 11.3277f)
                curveTo(13.2688f, 12.0637f, 12.7644f, 13f, 11.9478f, 13f)
                horizontalLineTo(3.0522f)
                curveTo(2.2356f, 13f, 1.7312f, 12.0637f, 2.1513f, 11.3277f)
                lineTo(6.5992f, 3.5361f)
                close()
            }
        }.build()
        return _error!!
    }
