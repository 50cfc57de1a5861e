/*
 * Groups the badge theme colors into text colors under Content and fill colors under Background,
 * so a badge can pick a matching pair by name.
 */
package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object BadgeColors {
    object Content {
        val White = ThemeColor(CrystalPalette.Grays.white100)
        val Green = CrystalPalette.Statuses.greenText
        /**
         * Unlike White, Gray gives ThemeColor two palette grays rather than one.
         */
        val Gray = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
    }

    object Background {
        val Pink = CrystalPalette.Statuses.pink
        val Green = CrystalPalette.Statuses.greenBackground
        val Gray = CrystalPalette.General.primaryBackground
    }
}
