@file:JvmName("ItemIndicationKt")

package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

public val DefaultBackgroundColor: ThemeColor = CrystalPalette.General.hover

/**
 * Keyed on both parameters, so the same Indication is reused across recompositions until one of
 * them changes.
 */
@Composable
public fun rememberItemIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultBackgroundColor,
): Indication = remember(cornerRadius, backgroundColor) {
    ItemIndication(cornerRadius, backgroundColor)
}
