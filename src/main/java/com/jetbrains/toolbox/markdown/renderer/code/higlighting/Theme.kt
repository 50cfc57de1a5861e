/*
 * Maps token types to display colors, with one set for light appearance and one for dark. Both
 * sets are built once from a single shared table. LocalTheme passes the chosen set down the
 * composition, and reading it without a provider throws.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.ThemeColor
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

class Theme private constructor(private val map: Map<CodeHighlightingType, Color>) {

    // Types without their own color fall back to the identifier color.
    fun get(type: CodeHighlightingType): Color {
        // Throws if IDENTIFIER itself has no entry; the shared table below gives it one.
        return map[type] ?: map[CodeHighlightingType.IDENTIFIER]!!
    }

    companion object {
        /**
         * Each type pairs a light and a dark color, so Light and Dark end up with the same keys.
         */
        private val theme = hashMapOf(
            CodeHighlightingType.COMMENT to ThemeColor(Color(0xFF8C8C8C), Color(0xFF7A7E85)),
            CodeHighlightingType.KEYWORD to ThemeColor(Color(0xFF0033B3), Color(0xFFCF8E6D)),
            CodeHighlightingType.STRING to ThemeColor(Color(0xFF067D17), Color(0xFF6AAB73)),
            CodeHighlightingType.CONSTANT to ThemeColor(Color(0xFF871094), Color(0xFFC77DBB)),
            CodeHighlightingType.VARIABLE to ThemeColor(Color(0xFF871094), Color(0xFFC77DBB)),
            CodeHighlightingType.IDENTIFIER to ThemeColor(Color(0xFF007E8A), Color(0xFF16BAAC)),
            CodeHighlightingType.CLASS_NAME to ThemeColor(Color(0xFF00627A), Color(0xFF56A8F5)),
            CodeHighlightingType.FUNCTION_NAME to ThemeColor(Color(0xFF00627A), Color(0xFF56A8F5)),
            CodeHighlightingType.PARAMETER to ThemeColor(Color(0xFF007E8A), Color(0xFF16BAAC)),
        )

        /**
         * Each keeps one side of every pair, for example KEYWORD becomes 0xFF0033B3 in Light and
         * 0xFFCF8E6D in Dark.
         */
        val Light = Theme(theme.mapValues { it.value.light })
        val Dark = Theme(theme.mapValues { it.value.dark })
    }
}

val LocalTheme: ProvidableCompositionLocal<Theme> = compositionLocalOf { error("No LocalTheme provided") }
