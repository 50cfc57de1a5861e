/*
 * Shows a project's icon image when one is given, and otherwise a generated avatar built from the
 * name and seed. The Active and Error variants wrap that same choice in a badge. All three share
 * the same defaults for size, font, text color and shape.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp


import org.jetbrains.crystal.Avatar
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.monospaceFontFamily
import com.jetbrains.toolbox.platform.image.internal.ImageData

private val DefaultProjectIconSize = 3.5.unit

@Composable
fun ProjectIcon(
    icon: ImageData?,
    avatarName: String,
    avatarSeed: String,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily = monospaceFontFamily,
    avatarTextColor: Color = CrystalPalette.Grays.white100,
    avatarShape: Shape = RoundedCornerShape(0.5.unit),
) {
    // A null icon falls back to the avatar, which receives size as an argument rather than through
    // the modifier.
    if (icon == null) {
        Avatar(avatarName, modifier, avatarSeed, avatarFontFamily, avatarTextColor, size, avatarShape)
    } else {
        // Size is applied by chaining onto the caller's modifier.
        ImageFromData(icon, modifier.size(size), null)
    }
}

@Composable
fun ProjectIconActive(
    icon: ImageData?,
    avatarName: String,
    avatarSeed: String,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily = monospaceFontFamily,
    avatarTextColor: Color = CrystalPalette.Grays.white100,
    avatarShape: Shape = RoundedCornerShape(0.5.unit),
) {
    // The caller's modifier goes to the badge wrapper, not the inner icon, so the icon itself gets
    // the default Modifier while size and avatar styling are forwarded.
    WithBadge(Badge.Active, modifier) {
        ProjectIcon(
            icon, avatarName, avatarSeed, size = size, avatarFontFamily = avatarFontFamily,
            avatarTextColor = avatarTextColor, avatarShape = avatarShape
        )
    }
}

@Composable
fun ProjectIconError(
    icon: ImageData?,
    avatarName: String,
    avatarSeed: String,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily = monospaceFontFamily,
    avatarTextColor: Color = CrystalPalette.Grays.white100,
    avatarShape: Shape = RoundedCornerShape(0.5.unit),
) {
    // Identical to the Active variant except for the badge kind.
    WithBadge(Badge.Error, modifier) {
        ProjectIcon(
            icon, avatarName, avatarSeed, size = size, avatarFontFamily = avatarFontFamily,
            avatarTextColor = avatarTextColor, avatarShape = avatarShape
        )
    }
}

