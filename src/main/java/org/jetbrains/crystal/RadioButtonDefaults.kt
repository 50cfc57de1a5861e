package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Defaults for radio buttons. Leaving unselectedDisabledAlpha out makes it follow
 * selectedDisabledAlpha, so overriding only the selected alpha dims both states.
 */
object RadioButtonDefaults {
    /**
     * @param selectedColor the color to use for this [RadioButton] when in the selected state.
     * @param unselectedColor the color to use for this [RadioButton] when in the unselected state.
     * @param selectedDisabledAlpha the alpha of the selectedColor when the component is disabled.
     * @param unselectedDisabledAlpha the alpha of the unselectedColor when the component is
     * disabled.
     */
    @Composable
    fun colors(
        selectedColor: Color = CrystalPalette.Blues.primaryAccent.current,
        unselectedColor: Color = when (MaterialTheme.colors.isLight) {
            // The unselected color is read from MaterialTheme.colors.isLight on each call, so it
            // follows the current theme.
            true -> CrystalPalette.Grays.black28
            false -> CrystalPalette.Grays.white26
        },
        selectedDisabledAlpha: Float = .5f,
        unselectedDisabledAlpha: Float = selectedDisabledAlpha,
    ): RadioButtonColors = remember(
        selectedColor,
        unselectedColor,
        selectedDisabledAlpha,
        unselectedDisabledAlpha,
    ) {
        // Keyed on all four inputs, so recomposition returns the same instance until one of them
        // changes.
        DefaultRadioButtonColors(
            selectedColor,
            unselectedColor,
            selectedDisabledAlpha,
            unselectedDisabledAlpha,
        )
    }
}
