/*
 * Draws sidebar items and separators whose layout follows the mode in LocalSidebarModeSpec. Each
 * item wraps its mode-specific layout in a tooltip, and in full mode the layout reports label
 * overflow back into local state that decides whether the tooltip has text. A separator draws a
 * divider plus a label that expands in full mode and keeps its last non-null text while it
 * collapses.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Two-value form: 0.25 units left and right, 0.75 units top and bottom around every separator.
 */
private val SidebarSeparatorPadding = PaddingValues(0.25.getUnit(), 0.75.getUnit())

@Composable
private fun SidebarItemWithTooltip(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Dp) -> Boolean,
) {
    val spec = LocalSidebarModeSpec.current
    // Starts false and changes only through SidebarFullItem's overflow callback, so a full-mode
    // tooltip appears only after that layout reports a cut-off label.
    var textHasVisualOverflow by remember { mutableStateOf(false) }
    // Full mode shows the tooltip only when the label is cut off; compact mode always shows it
    val tooltipText = when (spec.mode) {
        SidebarMode.Full -> if (textHasVisualOverflow) text else null
        SidebarMode.Compact -> text
        else -> null
    }
    SidebarItemTooltip(tooltipText) {
        // The mode is read again here inside the tooltip content to pick the layout, while the
        // tooltip text above uses the value captured in spec.
        when (LocalSidebarModeSpec.current.mode) {
            SidebarMode.Compact -> SidebarCompactItem(text, modifier, icon)
            SidebarMode.Full -> {
                SidebarFullItem(
                    text,
                    modifier,
                    icon,
                    inline = true,
                    onTextOverflowChanged = { textHasVisualOverflow = it }
                )
            }
            else -> {
                // Any mode other than Compact or Full shows only the icon in a square box. Its
                // side is the item height minus 2 × 1.4375 units, and the caller's modifier is
                // chained after padding and size.
                Row(
                    Modifier
                        .padding(vertical = 0.75.getUnit(), horizontal = 1.25.getUnit())
                        .size(Dimensions.TOOLBOX_SIDEBAR_ITEM_HEIGHT - 1.4375.getUnit() * 2)
                        .then(modifier),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon gets the same side length as its box.
                    icon(Dimensions.TOOLBOX_SIDEBAR_ITEM_HEIGHT - 1.4375.getUnit() * 2)
                }
            }
        }
    }
}

@Composable
private fun SidebarSeparator(text: String?, modifier: Modifier = Modifier) {
    val spec = LocalSidebarModeSpec.current
    // A null initial text becomes an empty string. After that, only the effect below updates it.
    val textState = remember { mutableStateOf(text ?: "") }
    val hasText = spec.mode == SidebarMode.Full
    Column(modifier.padding(SidebarSeparatorPadding)) {
        SidebarSeparator()
        // The label expands only when text is non-null and the mode is Full. Whether the change
        // animates follows spec.animated.
        VerticalExpandShrink(
            text != null && hasText,
            animated = spec.animated,
            Modifier.fillMaxWidth(),
            alignment = Alignment.Top
        ) {
            Text(
                textState.value,
                style = TextStyle(
                    color = CrystalPalette.Content.secondaryActive.current,
                    fontSize = Dimensions.TEXTFIELD_STYLE_DESCRIPTION_TEXT_FONT_SIZE
                ),

                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 1.25.getUnit(), vertical = 0.75.getUnit()),

                textAlign = TextAlign.Center
            )
        }
    }
    // Keeps the last non-null text so it stays visible while the separator collapses
    LaunchedEffect(text) {
        // A null is skipped so the shrinking label still shows the previous text instead of going
        // blank.
        if (text != null) {
            textState.value = text
        }
    }
}

/** Separator with no text. */
@Composable
private fun SidebarSeparator(
    modifier: Modifier = Modifier,
    color: ThemeColor = CrystalPalette.General.secondaryBorder,
) = Divider(modifier, color = color.current)
