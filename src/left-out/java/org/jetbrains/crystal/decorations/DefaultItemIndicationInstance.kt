/*
 * Paints a rounded highlight behind content as an IndicationInstance: on each draw it checks the
 * pressed, hovered and focused states and, if any is true, fills the full draw area with
 * backgroundColor, with cornerRadius turned into pixels.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.IndicationInstance
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp

internal class DefaultItemIndicationInstance(
    private val isPressed: State<Boolean>,
    private val isHovered: State<Boolean>,
    private val isFocused: State<Boolean>,
    private val cornerRadius: Dp,
    private val backgroundColor: Color
) : IndicationInstance {
    override fun ContentDrawScope.drawIndication() {
        if (isPressed.value || isHovered.value || isFocused.value) {
            drawRoundRect(
                color = backgroundColor,
                size = size,
                cornerRadius = CornerRadius(
                    cornerRadius.toPx()
                )
            )
        }
        // The content is drawn after the highlight so it stays on top, and it is drawn in every
        // case, so idle items still render.
        drawContent()
    }
}
