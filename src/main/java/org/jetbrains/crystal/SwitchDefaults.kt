/*
 * Builds the colours for a Material switch, picking each default from the CrystalPalette by
 * whether MaterialTheme reports a light palette. Every thumb default chains from
 * checkedThumbColor, so passing only that argument recolours every thumb state. Disabled tracks
 * take a palette colour at half its alpha.
 */
package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette.Blues
import org.jetbrains.crystal.theme.CrystalPalette.General
import org.jetbrains.crystal.theme.CrystalPalette.Grays

object SwitchDefaults {
    @Composable
    fun colors(
        checkedThumbColor: Color = if (MaterialTheme.colors.isLight) Grays.white100 else General.windowBackground.dark,
        checkedTrackColor: Color = Blues.primaryAccent.current,
        uncheckedThumbColor: Color = checkedThumbColor,
        uncheckedTrackColor: Color = if (MaterialTheme.colors.isLight) {
            Grays.black20
        } else {
            Grays.white83
        },
        disabledCheckedThumbColor: Color = checkedThumbColor,
        disabledCheckedTrackColor: Color = if (MaterialTheme.colors.isLight) {
            // Halving the colour's own alpha keeps its relative fade: an accent at alpha 1.0
            // becomes 0.5, and one at 0.8 becomes 0.4.
            Blues.primaryAccent.light.copy(alpha = Blues.primaryAccent.light.alpha * 0.5f)
        } else {
            Blues.primaryAccent.dark.copy(alpha = Blues.primaryAccent.dark.alpha * 0.5f)
        },
        disabledUncheckedThumbColor: Color = checkedThumbColor,
        disabledUncheckedTrackColor: Color = if (MaterialTheme.colors.isLight) {
            Grays.black20.copy(alpha = Grays.black20.alpha * 0.5f)
        } else {
            // In dark mode the disabled unchecked track starts from white53, not the enabled
            // white83, before halving.
            Grays.white53.copy(alpha = Grays.white53.alpha * 0.5f)
        }
    ): SwitchColors = DefaultSwitchColors(
        checkedThumbColor,
        checkedTrackColor,
        uncheckedThumbColor,
        uncheckedTrackColor,
        disabledCheckedThumbColor,
        disabledCheckedTrackColor,
        disabledUncheckedThumbColor,
        disabledUncheckedTrackColor
    )
}
