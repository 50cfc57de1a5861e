/*
 * Wraps page content in a full-width island whose color, padding and shape default to the card
 * background, two units of padding and the shared island shape. The background is not passed to
 * Island directly but published through LocalIslandColor, so Island and anything composed inside
 * it read it from the composition. The titled overload delegates to the untitled one, so changes
 * to the base overload reach both.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.app.desktop.compose.unit

import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Two units of padding on every side.
 */
private val PageSectionPadding = PaddingValues(2.unit)
private val PageSectionShape = islandShape
private val PageSectionTitleGap = 1.5.unit

/**
 * Full-width island section drawn with the given background color, padding and shape.
 */
@Composable
fun PageSection(
    modifier: Modifier = Modifier,
    background: ThemeColor = CrystalPalette.General.cardBackground,
    padding: PaddingValues = PageSectionPadding,
    shape: RoundedCornerShape = PageSectionShape,
    content: @Composable () -> Unit
) {
    // Nested sections provide their own color, which overrides this one within their subtree.
    CompositionLocalProvider(LocalIslandColor provides background) {
        Island(
            modifier = modifier.fillMaxWidth(),
            paddingValues = padding,
            shape = shape
        ) {
            content()
        }
    }
}

/**
 * Stacks a bold title above the content, separated by the title gap.
 */
@Composable
fun PageSection(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    background: ThemeColor = CrystalPalette.General.cardBackground,
    padding: PaddingValues = PageSectionPadding,
    shape: RoundedCornerShape = PageSectionShape,
    content: @Composable () -> Unit
) {
    PageSection(
        modifier = modifier,
        background = background,
        padding = padding,
        shape = shape
    ) {
        SpacedColumn(PageSectionTitleGap) {
            // Only the title slot gets bold body1 as its default text style; content sits outside
            // this provider and keeps the surrounding style.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
            ) {
                title()
            }
            Box(contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}
