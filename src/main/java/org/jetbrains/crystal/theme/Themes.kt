/*
 * Defines light and dark Material color sets from CrystalPalette entries and a composable theme
 * that switches between them. When isDark changes, each color slot animates separately toward the
 * other set, and the animated values are rebuilt into a Colors object on every recomposition. The
 * result is passed to MaterialTheme together with the shared typography and a replacement click
 * indication.
 */
package org.jetbrains.crystal.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.rememberDefaultIndication

val crystalLightTheme = lightColors(
    primary = CrystalPalette.Blues.primaryAccent.light,
    primaryVariant = CrystalPalette.Blues.primaryAccent.light,
    secondary = CrystalPalette.Blues.secondaryAccent.light,
    secondaryVariant = CrystalPalette.Blues.secondaryAccent.light,
    background = CrystalPalette.General.windowBackground.light,
    surface = CrystalPalette.General.windowBackground.light,
    error = CrystalPalette.Statuses.red.light,
    onPrimary = CrystalPalette.General.primaryText.dark,
    onSecondary = CrystalPalette.General.primaryText.dark,
    onBackground = CrystalPalette.General.primaryText.light,
    onSurface = CrystalPalette.General.primaryText.light,
    onError = CrystalPalette.Statuses.red.light
)

/**
 * secondaryVariant is not passed here, so the dark set uses darkColors' own default for that slot.
 */
val crystalDarkTheme = darkColors(
    primary = CrystalPalette.Blues.primaryAccent.dark,
    primaryVariant = CrystalPalette.Blues.primaryAccent.dark,
    secondary = CrystalPalette.Blues.secondaryAccent.dark,
    background = CrystalPalette.General.windowBackground.dark,
    surface = CrystalPalette.General.windowBackground.dark,
    error = CrystalPalette.Statuses.red.dark,
    onPrimary = CrystalPalette.General.primaryText.dark,
    onSecondary = CrystalPalette.General.primaryText.dark,
    onBackground = CrystalPalette.General.primaryText.dark,
    onSurface = CrystalPalette.General.primaryText.dark,
    onError = CrystalPalette.Statuses.red.dark
)


@Composable
fun CrystalTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
    // Only the animation targets switch at once; the colors actually shown reach the new set over
    // defaultTween.
    val currentTheme = if (isDark) crystalDarkTheme else crystalLightTheme

    // Each animateColorAsState keeps its own remembered state, so these calls must run in the same
    // order on every composition. A flip of isDark mid-animation retargets from the current
    // in-between color rather than restarting.
    val primary by animateColorAsState(currentTheme.primary, defaultTween())
    val primaryVariant by animateColorAsState(currentTheme.primaryVariant, defaultTween())
    val secondary by animateColorAsState(currentTheme.secondary, defaultTween())
    val secondaryVariant by animateColorAsState(currentTheme.secondaryVariant, defaultTween())
    val background by animateColorAsState(currentTheme.background, defaultTween())
    val surface by animateColorAsState(currentTheme.surface, defaultTween())
    val error by animateColorAsState(currentTheme.error, defaultTween())
    val onPrimary by animateColorAsState(currentTheme.onPrimary, defaultTween())
    val onSecondary by animateColorAsState(currentTheme.onSecondary, defaultTween())
    val onBackground by animateColorAsState(currentTheme.onBackground, defaultTween())
    val onSurface by animateColorAsState(currentTheme.onSurface, defaultTween())
    val onError by animateColorAsState(currentTheme.onError, defaultTween())

    // Arguments are positional and follow the Colors constructor order, ending with isLight.
    // Swapping two lines would silently swap those slots. isLight comes straight from !isDark and
    // is not animated, so it flips immediately.
    val colors = Colors(
        primary,
        primaryVariant,
        secondary,
        secondaryVariant,
        background,
        surface,
        error,
        onPrimary,
        onSecondary,
        onBackground,
        onSurface,
        onError,
        !isDark
    )
    MaterialTheme(colors = colors, typography = defaultTypography) {
        // The provider is nested inside MaterialTheme, so its indication replaces the one
        // MaterialTheme supplies for all content below.
        CompositionLocalProvider(LocalIndication provides rememberDefaultIndication(getUnit(1))) {
            content()
        }
    }
}
