/*
 * Lazily builds and caches a 16×16 solid green disc icon as `Gateway.ConnectionActive`. After the
 * first read, the getter returns the stored instance without rebuilding it.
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
 * Cache for the built icon; it stays null until the getter's first call.
 */
private var _active: ImageVector? = null

val Gateway.ConnectionActive: ImageVector
    get() {
        if (_active != null) {
            return _active!!
        }
        _active = Builder(name = "ConnectionActive", defaultWidth = 16f.dp, defaultHeight = 16f.dp,
                viewportWidth = 16f, viewportHeight = 16f).apply {
            // A stroke width of 0 means nothing is outlined, so the shape is drawn by its fill
            // alone.
            path(fill = SolidColor(Color(0xFF62B543)), fillAlpha = 1f, strokeLineWidth = 0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4f, pathFillType = NonZero) {
                // Four cubic curves approximate a circle of radius 5 centred at (8, 8). Each
                // control offset is 10.7614 − 8 = 2.7614, which is 5 × 0.5523, the usual constant
                // for a quarter-circle Bézier.
                moveTo(13f, 8f)
                curveTo(13f, 10.7614f, 10.7614f, 13f, 8f, 13f)
                curveTo(5.2386f, 13f, 3f, 10.7614f, 3f, 8f)
                curveTo(3f, 5.2386f, 5.2386f, 3f, 8f, 3f)
                curveTo(10.7614f, 3f, 13f, 5.2386f, 13f, 8f)
                close()
            }
        }.build()
        return _active!!
    }
