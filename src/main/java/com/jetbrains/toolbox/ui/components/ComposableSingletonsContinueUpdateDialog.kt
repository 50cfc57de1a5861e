package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.theme.CrystalPalette

@JvmField
val continueUpdateDialogLoader: @Composable () -> Unit =  @Composable {
    // Loader tinted with the palette's secondary icon colour, read from the current composition.
    Loader(
        color = CrystalPalette.General.secondaryIcon.current
    )
}
