package org.jetbrains.crystal

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The gradients avatars are filled with; the same seed always gets the same gradient.
 */
object AvatarPalette {
    private val gradients: List<Pair<ThemeColor, ThemeColor>> = listOf(
        CrystalPalette.Blues.primaryAccent to CrystalPalette.Blues.secondaryAccent,
        CrystalPalette.Statuses.green to CrystalPalette.Blues.primaryAccent,
        CrystalPalette.Statuses.red to ThemeColor(Color(0xFFF58C1E)),
        ThemeColor(Color(0xFF9C4CF5)) to CrystalPalette.Statuses.red,
        ThemeColor(Color(0xFF21D789)) to ThemeColor(Color(0xFF07C3F2)),
    )

    fun gradient(seed: String?): Pair<ThemeColor, ThemeColor> =
        gradients[Math.floorMod(seed.orEmpty().hashCode(), gradients.size)]
}

object Avatars {
    /**
     * The first letters of the first two words of [name], in upper case: "Jane Doe" gives "JD".
     */
    fun initials(name: String): String =
        name.split(' ', '-', '_', '.').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
}
