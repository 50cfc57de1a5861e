/*
 * Describes a 16 by 16 outline icon of two identical left-pointing chevrons side by side, tips on
 * the row y = 8. The first read builds the ImageVector and stores it in the private file-level
 * field, and every later read returns that same stored instance.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

/**
 * Null until the first read of Gateway.Expand, then holds the built icon.
 */
private var _expand: ImageVector? = null

public val Gateway.Expand: ImageVector
    get() {
        if (_expand != null) return _expand!!
        _expand =
            ImageVector.Builder(
                    name = "Expand",
                    defaultWidth = 16.0.dp,
                    defaultHeight = 16.0.dp,
                    viewportWidth = 16.0f,
                    viewportHeight = 16.0f,
                )
                .apply {
                    // The first chevron runs from (6.5, 5) to its tip at (3.5, 8) and on to (6.5,
                    // 11). The transparent fill leaves only the round-capped stroke visible.
                    path(
                        fill = SolidColor(Color(0x00000000)),
                        stroke = SolidColor(Color(0xFFD6D7D8)),
                        strokeLineWidth = 1.0f,
                        strokeLineCap = StrokeCap.Round,
                    ) {
                        moveTo(6.5f, 5.0f)
                        lineTo(3.5f, 8.0f)
                        lineTo(6.5f, 11.0f)
                    }
                    // This is the same shape shifted 6 units right: the ends move to 6.5 + 6 =
                    // 12.5 and the tip to 3.5 + 6 = 9.5, drawn bottom to top.
                    path(
                        fill = SolidColor(Color(0x00000000)),
                        stroke = SolidColor(Color(0xFFD6D7D8)),
                        strokeLineWidth = 1.0f,
                        strokeLineCap = StrokeCap.Round,
                    ) {
                        moveTo(12.5f, 11.0f)
                        lineTo(9.5f, 8.0f)
                        lineTo(12.5f, 5.0f)
                    }
                }
                .build()
        return _expand!!
    }
