/*
 * Describes a 16 by 16 icon as one closed shape with a solid opaque fill and no stroke, built on
 * first read and then served from the private cached field.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

private var _fire: ImageVector? = null

public val Gateway.Fire: ImageVector
    get() {
        // After the first read, this returns the cached vector without rebuilding it.
        if (_fire != null) return _fire!!
        _fire =
            ImageVector.Builder(
                    name = "Fire",
                    defaultWidth = 16.0.dp,
                    defaultHeight = 16.0.dp,
                    viewportWidth = 16.0f,
                    viewportHeight = 16.0f,
                )
                .apply {
                    // The outline goes clockwise from (13, 10.27). It curves down to the bottom
                    // point (8, 15), midway between x = 3 and 13, and up the left side to a small
                    // rounded turn near (4.2, 7.1). It then curves inward to (6.5, 11), rises to
                    // the top point (8, 2) and comes back down the right side.
                    path(fill = SolidColor(Color(0xFFE37774))) {
                        moveTo(13.0f, 10.2727f)
                        curveTo(13.0f, 12.8835f, 10.7614f, 15.0f, 8.0f, 15.0f)
                        curveTo(5.2386f, 15.0f, 3.0f, 12.8835f, 3.0f, 10.2727f)
                        curveTo(3.0f, 9.0814f, 3.5645f, 7.89f, 3.9348f, 7.2368f)
                        curveTo(4.0568f, 7.0217f, 4.3631f, 7.0601f, 4.4491f, 7.2919f)
                        curveTo(4.8011f, 8.2401f, 5.5834f, 10.1334f, 6.5f, 11.0f)
                        curveTo(5.0f, 5.0f, 8.0f, 2.0f, 8.0f, 2.0f)
                        curveTo(8.0f, 2.0f, 13.0f, 6.5f, 13.0f, 10.2727f)
                        close()
                    }
                }
                .build()
        return _fire!!
    }
