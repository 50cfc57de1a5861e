/*
 * Lazily builds and caches a 16×16 light-purple crescent icon as `Gateway.ConnectionHibernated`.
 * The first read of the getter builds the vector and stores it in the file-private field. Later
 * reads return that instance.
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
private var _hibernated: ImageVector? = null

val Gateway.ConnectionHibernated: ImageVector
    get() {
        if (_hibernated != null) {
            return _hibernated!!
        }
        _hibernated = Builder(name = "ConnectionHibernated", defaultWidth = 16f.dp,
                defaultHeight = 16f.dp, viewportWidth = 16f, viewportHeight = 16f).apply {
            // Fill only; the zero stroke width leaves the crescent without an outline.
            path(fill = SolidColor(Color(0xFFB99BF8)), fillAlpha = 1f, strokeLineWidth = 0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4f, pathFillType = NonZero) {
                // The outer edge is a circle centred at (9.1239, 8) with radius about 5.4955
                // (9.1239 − 3.6284). Its control offset 3.0335 is about 0.552 × 5.4955. The middle
                // two curves bow left through (9.1239, 8) between (11.8716, 3.2464) and (11.8716,
                // 12.7535). That bite out of the right side forms the crescent, which is symmetric
                // about y = 8.
                moveTo(9.1239f, 2.5045f)
                curveTo(10.124f, 2.5045f, 11.0638f, 2.7793f, 11.8716f, 3.2464f)
                curveTo(10.2284f, 4.1971f, 9.1239f, 5.9667f, 9.1239f, 8f)
                curveTo(9.1239f, 10.0333f, 10.2284f, 11.8028f, 11.8716f, 12.7535f)
                curveTo(11.0638f, 13.2206f, 10.124f, 13.4954f, 9.1239f, 13.4954f)
                curveTo(6.0904f, 13.4954f, 3.6284f, 11.0334f, 3.6284f, 8f)
                curveTo(3.6284f, 4.9665f, 6.0904f, 2.5045f, 9.1239f, 2.5045f)
                close()
            }
        }.build()
        return _hibernated!!
    }
