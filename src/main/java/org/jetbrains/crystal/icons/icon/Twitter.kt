/*
 * Builds the Twitter icon as a 24 by 24 dp vector on first read and caches it in a file-private
 * variable, so later reads return the same ImageVector. The icon is one closed outline of cubic
 * curves, filled with one solid color and no stroke.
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

public val Icon.Twitter: ImageVector
    get() {
        if (_twitter != null) {
            // Later reads return the cached vector without rebuilding it.
            return _twitter!!
        }
        // Viewport matches the default size, so one path unit is one dp.
        _twitter = Builder(name = "Twitter", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).path(fill =
                SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null,
                strokeAlpha = 1.0f, strokeLineWidth = 0.0f, strokeLineCap = Butt,
                strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType = NonZero)
                {
            // Start point; the last curve ends exactly here, so close() adds no visible segment.
            moveTo(8.29f, 20.2496f)
            curveTo(11.3985f, 20.2818f, 14.3897f, 19.064f, 16.5916f, 16.8696f)
            curveTo(18.7935f, 14.6752f, 20.0216f, 11.6882f, 20.0f, 8.5796f)
            // All four x values are 20, so this curve is a straight vertical run from y 8.5796 to
            // 8.0496.
            curveTo(20.0f, 8.3996f, 20.0f, 8.2196f, 20.0f, 8.0496f)
            curveTo(20.7874f, 7.4634f, 21.4645f, 6.7423f, 22.0f, 5.9196f)
            curveTo(21.2495f, 6.2509f, 20.4543f, 6.4699f, 19.64f, 6.5696f)
            curveTo(20.4964f, 6.0548f, 21.1389f, 5.2491f, 21.45f, 4.2996f)
            curveTo(20.6437f, 4.78f, 19.7609f, 5.1183f, 18.84f, 5.2996f)
            curveTo(17.5673f, 3.9416f, 15.5409f, 3.6084f, 13.9004f, 4.4873f)
            curveTo(12.2598f, 5.3661f, 11.4146f, 7.2377f, 11.84f, 9.0496f)
            curveTo(8.5428f, 8.8728f, 5.4737f, 7.3111f, 3.39f, 4.7496f)
            curveTo(2.3012f, 6.6252f, 2.8571f, 9.0241f, 4.66f, 10.2296f)
            curveTo(4.0072f, 10.2084f, 3.3691f, 10.03f, 2.8f, 9.7096f)
            curveTo(2.8129f, 11.6531f, 4.1855f, 13.3219f, 6.09f, 13.7096f)
            curveTo(5.4866f, 13.8726f, 4.854f, 13.8965f, 4.24f, 13.7796f)
            curveTo(4.7801f, 15.4478f, 6.3169f, 16.5914f, 8.07f, 16.6296f)
            curveTo(6.6339f, 17.7936f, 4.8484f, 18.4416f, 3.0f, 18.4696f)
            curveTo(2.6657f, 18.4707f, 2.3317f, 18.4506f, 2.0f, 18.4096f)
            curveTo(3.8783f, 19.6101f, 6.0608f, 20.2485f, 8.29f, 20.2496f)
            close()
        }
        .build()
        return _twitter!!
    }

/**
 * Null until the first read of Icon.Twitter and never reset here.
 */
private var _twitter: ImageVector? = null
