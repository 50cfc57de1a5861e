/*
 * Declares composition locals for the menu, tooltip and link styles, each with a default built
 * from CrystalPalette colors and unit-based spacing. Composables read a style through its local
 * and resolve the ThemeColor fields for the current theme. An enclosing provider can replace a
 * default for its subtree.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit

/**
 * The lambda runs only when no provider supplies a value; compositionLocalOf tracks reads, so
 * changing the provided style recomposes just the readers.
 */
val LocalMenuStyle = compositionLocalOf<MenuStyle> {
    MenuStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        borderColor = CrystalPalette.General.popupBorder,
        indicationColor = CrystalPalette.General.secondaryBackground,
        contentColor = ThemeColor(crystalLightTheme.onBackground, crystalDarkTheme.onBackground),
        cornerRadius = 1.unit,
        paddingValues = PaddingValues(horizontal = 1.25.unit, vertical = 0.25.unit),
        itemPaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),
        separatorColor = CrystalPalette.General.tertiaryBorder,
        separatorPadding = PaddingValues(horizontal = 0.unit, vertical = 0.75.unit),
        unsafeIndicationColor = CrystalPalette.Statuses.redBackground,
        unsafeContentColor = CrystalPalette.Statuses.redText,
    )
}

/**
 * maxWidth is in plain dp while other spacing uses unit; the tooltip shows after 500 ms, offset
 * 2.unit below the cursor point.
 */
val LocalTooltipStyle = compositionLocalOf<TooltipStyle> {
    TooltipStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        contentColor = ThemeColor(crystalLightTheme.onBackground, crystalDarkTheme.onBackground),
        borderColor = CrystalPalette.General.popupBorder,
        cornerRadius = 0.25.unit,
        paddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.75.unit),
        maxWidth = 330.dp,
        minHeight = Dp.Unspecified,
        placement = TooltipPlacement.CursorPoint(DpOffset(0.unit, 2.unit)),
        delayMillis = 500,
    )
}

/**
 * Arguments are positional, so their order must match LinkStyle's constructor; reordering them
 * changes which field gets which color.
 */
val LocalLinkStyle = compositionLocalOf<LinkStyle> {
    LinkStyle(
        CrystalPalette.Blues.secondaryAccent,
        CrystalPalette.Blues.secondaryAccentHover,
        TextDecoration.None,
    )
}
