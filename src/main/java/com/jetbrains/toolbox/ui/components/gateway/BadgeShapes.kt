package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.shape.RoundedCornerShape
import com.jetbrains.app.desktop.compose.getUnit

/**
 * A single radius rounds all four corners, and every badge shares this one shape.
 */
object BadgeShapes {
  val Default = RoundedCornerShape(0.5.getUnit())
}
