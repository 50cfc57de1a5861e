/*
 * Provides radio button colors that depend on the enabled and selected states, and fades disabled
 * colors by a separate alpha factor for each state. radioColor picks a target color, then either
 * animates toward it or returns it directly. equals and hashCode both use all four constructor
 * values, so two instances built from the same values are equal.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

internal class DefaultRadioButtonColors(
    private val selectedColor: Color,
    private val unselectedColor: Color,
    private val selectedDisabledAlpha: Float,
    private val unselectedDisabledAlpha: Float
) : RadioButtonColors {
    @Composable
    override fun radioColor(
        enabled: Boolean,
        selected: Boolean
    ): State<Color> {
        val target = if (selected && enabled) {
            selectedColor
        } else if (selected && !enabled) {
            // The alpha is multiplied, not replaced: a selected color with alpha 0.8 and
            // selectedDisabledAlpha 0.5 ends up with alpha 0.4.
            selectedColor.copy(alpha = selectedColor.alpha * selectedDisabledAlpha)
        } else if (!selected && enabled) {
            unselectedColor
        } else {
            unselectedColor.copy(alpha = unselectedColor.alpha * unselectedDisabledAlpha)
        }
        // Only enabled states animate, over 100 ms. Disabled states change at once, and
        // rememberUpdatedState returns a State that holds the latest target.
        return if (enabled) {
            animateColorAsState(target, animationSpec = tween(durationMillis = 100))
        } else {
            rememberUpdatedState(target)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DefaultRadioButtonColors) return false

        if (selectedColor != other.selectedColor) return false
        if (unselectedColor != other.unselectedColor) return false
        if (selectedDisabledAlpha != other.selectedDisabledAlpha) return false
        if (unselectedDisabledAlpha != other.unselectedDisabledAlpha) return false

        return true
    }

    /**
     * Hashes the same four fields that equals compares, so equal instances always have equal hash
     * codes.
     */
    override fun hashCode(): Int {
        var result = selectedColor.hashCode()
        result = 31 * result + unselectedColor.hashCode()
        result = 31 * result + selectedDisabledAlpha.hashCode()
        result = 31 * result + unselectedDisabledAlpha.hashCode()
        return result
    }
}
