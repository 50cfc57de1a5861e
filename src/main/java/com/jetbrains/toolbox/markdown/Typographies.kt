/*
 * Defines the markdown paragraph and code text styles by copying the theme's body1 style with
 * fixed colour, size, weight, family and line height.
 */
package com.jetbrains.toolbox.markdown

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultFontFamily
import org.jetbrains.crystal.theme.monospaceFontFamily

val MarkdownParagraphTextStyle
    /**
     * A composable getter, so it must be read inside composition and follows the current theme and
     * palette.
     */
    @Composable get() = MaterialTheme.typography.body1.copy(
        color = CrystalPalette.General.primaryText.current,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = defaultFontFamily,
        lineHeight = 21.sp
    )

/**
 * Monospace, and 1sp smaller than paragraph text (13 against 14) but with 1sp more line height (22
 * against 21).
 */
val MarkdownCodeFontStyle
    @Composable get() = MaterialTheme.typography.body1.copy(
        color = CrystalPalette.General.primaryText.current,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = monospaceFontFamily,
        lineHeight = 22.sp
    )
