/*
 * Bundles a Path with its start point, end point and start tangent; only code inside the class can
 * call the constructor.
 */
package org.jetbrains.crystal.animations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

data class SnakePathData private constructor(
    val path: Path,
    private val startPoint: Offset,
    private val endPoint: Offset,
    private val startTangent: Offset
)
