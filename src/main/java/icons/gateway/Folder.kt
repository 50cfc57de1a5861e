/*
 * Describes a 16 by 16 outline icon: one closed stroked path tracing a rounded rectangle whose top
 * edge is raised over the left part. The first read builds the vector into the private field, and
 * later reads return that stored instance.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

private var _folder: ImageVector? = null

public val Gateway.Folder: ImageVector
    get() {
        if (_folder != null) return _folder!!
        _folder =
            ImageVector.Builder(
                    name = "Folder",
                    defaultWidth = 16.0.dp,
                    defaultHeight = 16.0.dp,
                    viewportWidth = 16.0f,
                    viewportHeight = 16.0f,
                )
                .apply {
                    // Coordinates sit on half units such as 1.5 and 14.5. The 1-unit stroke,
                    // centred on the path, therefore covers whole units (1 to 2, 14 to 15) at the
                    // default 16 dp size. Corners are curves of radius 1.5, e.g. (1.5, 4) to (3,
                    // 2.5).
                    path(fill = SolidColor(Color(0x00000000)), stroke = SolidColor(Color(0xFFDFE1E5)), strokeLineWidth = 1.0f) {
                        moveTo(1.5f, 4.0f)
                        curveTo(1.5f, 3.1716f, 2.1716f, 2.5f, 3.0f, 2.5f)
                        horizontalLineTo(6.1716f)
                        curveTo(6.5694f, 2.5f, 6.9509f, 2.658f, 7.2322f, 2.9393f)
                        // A slanted step with curved joins drops the top edge from y = 2.5 to y =
                        // 4.5 before it runs on to the right-hand corner.
                        lineTo(8.0607f, 3.7678f)
                        curveTo(8.5295f, 4.2366f, 9.1654f, 4.5f, 9.8284f, 4.5f)
                        horizontalLineTo(13.0f)
                        curveTo(13.8284f, 4.5f, 14.5f, 5.1716f, 14.5f, 6.0f)
                        // The right side runs from y = 6 to 12 between the corners, so the bottom
                        // edge sits at 13.5.
                        verticalLineTo(12.0f)
                        curveTo(14.5f, 12.8284f, 13.8284f, 13.5f, 13.0f, 13.5f)
                        horizontalLineTo(3.0f)
                        curveTo(2.1716f, 13.5f, 1.5f, 12.8284f, 1.5f, 12.0f)
                        verticalLineTo(4.0f)
                        close()
                    }
                }
                .build()
        return _folder!!
    }
