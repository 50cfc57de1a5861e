/*
 * Builds a cached checkbox color set from palette defaults, choosing the unchecked color from the
 * MaterialTheme's light or dark setting when the call is made. The disabled defaults are computed
 * from the enabled colors that are passed in, so overriding an enabled color also changes its
 * disabled default unless a disabled color is given too. For example, a checked color with alpha
 * 1.0 gives a disabled default with alpha 0.5.
 */
package org.jetbrains.crystal

import androidx.compose.material.CheckboxColors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

object CheckboxDefaults {

    /**
     * Creates a [CheckboxColors] that represents the default colors used in a [Checkbox].
     *
     * The disabled colors default to the matching enabled color at half its alpha.
     */
    @Composable
    fun colors(
        checkedColor: Color = CrystalPalette.Blues.primaryAccent.current,
        uncheckedColor: Color =
            if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black20 else CrystalPalette.Grays.white26,
        checkmarkColor: Color = CrystalPalette.Grays.white100,
        disabledCheckedColor: Color = checkedColor.copy(alpha = checkedColor.alpha * 0.5f),
        disabledUncheckedColor: Color = uncheckedColor.copy(alpha = uncheckedColor.alpha * 0.5f)
    ): CheckboxColors = remember(
        checkedColor,
        uncheckedColor,
        checkmarkColor,
        disabledCheckedColor,
        disabledUncheckedColor
    ) {
        // remember is keyed on all five colors, so a new color object is built only when one of
        // them changes; otherwise recomposition reuses the cached instance.
        DefaultCheckboxColors(
            checkedCheckmarkColor = checkedColor,
            uncheckedCheckmarkColor = checkedColor,
            checkmarkColor = checkmarkColor,
            uncheckedBoxColor = uncheckedColor,
            disabledUncheckedBoxColor = Color.Transparent,
            disabledIndeterminateBoxColor = Color.Transparent,
            checkedBoxColor = disabledCheckedColor,
            disabledCheckedBoxColor = disabledCheckedColor,
            disabledIndeterminateCheckmarkColor = disabledUncheckedColor,
            disabledUncheckedCheckmarkColor = Color.Transparent
        )
    }
}
