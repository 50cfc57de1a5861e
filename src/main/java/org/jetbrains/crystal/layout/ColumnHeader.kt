/*
 * Draws a list-column header row whose title, optional trailing content and optional
 * expand/collapse chevron sit in one horizontal line. The header's color and text style are
 * supplied to everything inside it. When clickable is true, the whole row acts as a button, shows
 * a hand cursor and puts an animated chevron before the title. The chevron is turned a quarter
 * turn when expanded is true and points right when it is false. Trailing custom content is pushed
 * to the right edge and fades in or out as the lambda appears or goes away.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun ColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = if (clickable) defaultColumnHeaderPadding else NonClickableColumnHeaderPadding,
    onClick: () -> Unit = { },
    customContent: (@Composable RowScope.() -> Unit)? = null,
    titleContent: @Composable RowScope.() -> Unit,
) {
    // titleContent and customContent inherit this color and text style as defaults unless they set
    // their own.
    WithContentColor(titleColor, LocalTextStyle provides titleStyle) {
        // The click and cursor modifiers come before padding, so the hit area and hand cursor also
        // cover the padded margin; with clickable false the click handler is disabled and the
        // cursor call gets false.
        HorizontalZebra(verticalAlignment = Alignment.CenterVertically,
            spacing = getUnit(0.5),
            modifier = modifier
                .semantics { text = AnnotatedString(accessibleContent) }
                .clickable(enabled = clickable, role = Role.Button, onClick = onClick)
                .cursor(PointerIcon.Hand, clickable)
                .padding(paddingValues)
                .fillMaxWidth()) {
            if (clickable) {
                val size = getUnit(2)
                // The 2-unit box is larger than the 1.5-unit icon, which gives the chevron fixed
                // space next to the title.
                Box(Modifier.size(size),
                    contentAlignment = Alignment.Center) {
                    ExpandCollapseIcon(expanded)
                }
            }
            Row {
                titleContent()
            }
            // weight(1f) gives this row all remaining width, and Arrangement.End places its
            // content against the right edge.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                // The fade is keyed only on whether a lambda was passed, not on what it draws.
                FastFadeInOut(customContent != null) {
                    if (customContent != null) {
                        Row(Modifier, horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top) {
                            customContent()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExpandCollapseIcon(expanded: Boolean, modifier: Modifier = Modifier) {
    // The Animatable is created once, so its starting angle depends only on expanded at first
    // composition; later changes go through the effect below.
    val angle = remember { Animatable(if (expanded) 90f else 0f) }

    Icon(GenericImageKeys.chevronRight, null, modifier = modifier.rotate(angle.value).size(getUnit(1.5)),
        tint = CrystalPalette.General.secondaryIcon.current)

    // The effect restarts each time expanded changes; on the first run the target equals the
    // current angle, so nothing moves.
    LaunchedEffect(expanded) {
        angle.animateTo(if (expanded) 90f else 0f)
    }
}

/**
 * This is the default when clickable is true: half a unit on every side.
 */
val defaultColumnHeaderPadding = PaddingValues(getUnit(.5))
/**
 * This is the default when clickable is false: one unit horizontally and half a unit vertically.
 */
val NonClickableColumnHeaderPadding = PaddingValues(getUnit(1), getUnit(.5))
