package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * A styled divider component used to separate sections or elements within a view.
 *
 * @param padding Padding around the separator. Defaults to [ViewSeparatorDefaultPadding].
 * @param color The color of the separator. Defaults to [DefaultViewSeparatorColor].
 * @param thickness The thickness of the separator line. Defaults to [DefaultViewSeparatorThickness] (1.dp).
 */
@Composable
fun ViewSeparator(
    padding: PaddingValues = ViewSeparatorDefaultPadding,
    color: Color = DefaultViewSeparatorColor.current,
    thickness: Dp = DefaultViewSeparatorThickness,
) {
    // Padding sits outside the divider, so with the defaults the total height is 1.dp plus
    // getUnit(2.5) above and below.
    Divider(
        modifier = Modifier.padding(padding),
        color = color,
        thickness = thickness
    )
}

/**
 * Default padding for the ViewSeparator, with horizontal padding of 0 and vertical padding of 2.5.
 */
val ViewSeparatorDefaultPadding: PaddingValues = PaddingValues(getUnit(0), getUnit(2.5))

/**
 * This is a ThemeColor rather than a Color. The parameter default reads .current at composition
 * time.
 */
val DefaultViewSeparatorColor: ThemeColor = CrystalPalette.General.secondaryBorder

/**
 * Private, so callers can change the thickness only through the parameter.
 */
private val DefaultViewSeparatorThickness: Dp = 1.dp
