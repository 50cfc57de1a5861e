/*
 * Declares the shared pairs of light and dark theme colors for dialogs, dividers, hover states,
 * borders, input placeholders, secondary text, link hover, popups and menus.
 */
package org.jetbrains.crystal

import org.jetbrains.crystal.theme.ThemeColor

import androidx.compose.ui.graphics.Color

val DIALOG_BACKGROUND = ThemeColor(Color.White, Color(0xFF363A40))
val DIVIDER_COLOR = ThemeColor(Color(0xFFE5E9ED), Color(0xFF5B5D5E))
val HOVER_BACKGROUND = ThemeColor(Color(0xFFEBF6FF), Color(0xFF2E3338))
val BORDER_COLOR = ThemeColor(Color(0xFFB8D1E5), Color(0xFF5B5D5E))

val INPUT_PLACEHOLDER_COLOR = ThemeColor(Color(0xFFB9B9B9), Color(0xFF656566))

val SECONDARY_TEXT_COLOR = ThemeColor(Color(0xFF808080), Color(0xFF989899))

val LINK_HOVER_COLOR = ThemeColor(Color(0xFF1264CC), Color(0xFF7CBAF7))

val POPUP_BACKGROUND = ThemeColor(Color(0xFF121314), Color(0xFF363A40))
val POPUP_TEXT_COLOR = ThemeColor(Color(0xFF989899))

val MENU_BACKGROUND = ThemeColor(Color.White, Color(0xFF363A40))
/**
 * Reuses the light hover color so menu hover and general hover match in light themes; top-level
 * vals initialize in declaration order, so HOVER_BACKGROUND must stay above this line.
 */
val MENU_HOVER_BACKGROUND = ThemeColor(HOVER_BACKGROUND.light, Color(0xFF3E4347))
