/*
 * A shared Painter that draws nothing and reports an unspecified intrinsic size, so it has no size
 * of its own.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

internal object EmptyPainter : Painter() {
    override val intrinsicSize: Size = Size.Unspecified

    override fun DrawScope.onDraw() { }
}
