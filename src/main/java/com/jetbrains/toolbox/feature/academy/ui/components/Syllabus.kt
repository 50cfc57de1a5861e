/*
 * Renders a syllabus as a clipped column of collapsible sections. Syllabus walks the list and
 * hands each container entry to SyllabusTopLevelItem. That item keeps its own expanded flag,
 * rotates a chevron and reveals a card that lists its children through SyllabusSecondLevelItem.
 * Second-level entries are numbered, and those that are containers show their children as a flat
 * bullet list.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.entity.SyllabusItem
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.rememberFilledIndication
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun Syllabus(syllabus: List<SyllabusItem>, modifier: Modifier = Modifier) {
    Column(modifier.clip(islandShape)) {
        // Only container entries are drawn at the top level; any other entry is skipped and gets
        // no separator of its own.
        syllabus.forEachIndexed { index, syllabusItem ->
            if (syllabusItem is SyllabusItem.SyllabusItemContainer) {
                SyllabusTopLevelItem(syllabusItem)

                // The separator test counts every entry in the list, containers or not. With three
                // containers, indices 0 and 1 get a separator below them and index 2 does not.
                if (index + 1 < syllabus.size) {
                    ViewSeparator(
                        padding = PaddingValues(0.unit),
                        color = CrystalPalette.General.hover.current,
                    )
                }
            }
        }
    }
}

@Composable
private fun SyllabusTopLevelItem(syllabusItem: SyllabusItem.SyllabusItemContainer) {
    // Each section starts collapsed and keeps its own flag while it stays in composition, so
    // opening one section leaves the others as they are.
    var expanded by remember { mutableStateOf(false) }

    // At -90 the downward chevron points sideways to show a collapsed section, and at 0 it points
    // down. fastTween animates the swing between the two angles on each toggle.
    val chevronRotation by animateFloatAsState(
        if (expanded) 0f else -90f,
        animationSpec = fastTween(),
    )

    Column {
        // The same source is passed to clickable and read for hover, so hovering anywhere on the
        // row changes the icon tint.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        SpacedRow(
            verticalAlignment = Alignment.CenterVertically,
            spacing = 0.5.unit,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = interactionSource,
                    indication = rememberFilledIndication(
                        0.unit,
                        CrystalPalette.General.cardBackground,
                        CrystalPalette.General.cardHover
                    )) {
                    // This one flag drives both the chevron angle and whether FadeInOut shows the
                    // children.
                    expanded = !expanded
                }
                .padding(1.unit, 1.25.unit)
        ) {
            // The icon takes the primary colour while hovered and the secondary colour otherwise.
            val iconColor = if (isHovered) {
                CrystalPalette.General.primaryIcon.current
            } else {
                CrystalPalette.General.secondaryIcon.current
            }
            Icon(
                GenericImageKeys.chevronDown,
                size = defaultIconSize,
                modifier = Modifier.rotate(chevronRotation),
                tint = iconColor,
            )
            Text(syllabusItem.name)
        }

        // The children card is composed only while expanded. It grows vertically on enter and
        // shrinks on exit.
        FadeInOut(
            expanded,
            enter = fastVerticalExpandTransition,
            exit = fastVerticalShrinkTransition,
        ) {
            SpacedColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CrystalPalette.General.cardBackground.current)
                    .padding(start = 3.5.unit, end = 2.unit, top = 1.25.unit, bottom = 1.5.unit),
                spacing = 1.5.unit,
            ) {
                // The zero-based index is passed on only to number the rows.
                syllabusItem.children.forEachIndexed { index, secondLevelItem ->
                    SyllabusSecondLevelItem(index, secondLevelItem)
                }
            }
        }
    }
}

@Composable
private fun SyllabusSecondLevelItem(index: Int, syllabusItem: SyllabusItem) {
    // Numbering starts at 1, so index 0 shows as "1. name".
    Text(
        "${index + 1}. ${syllabusItem.name}",
        color = CrystalPalette.General.secondaryText.current
    )

    // Children of a container are listed by name with a bullet and are never expanded further, so
    // nesting stops at the third level.
    if (syllabusItem is SyllabusItem.SyllabusItemContainer) {
        SpacedColumn(
            modifier = Modifier.padding(start = 1.5.unit),
            spacing = 1.unit,
        ) {
            syllabusItem.children.forEach { thirdLevelItem ->
                Text(
                    "•  ${thirdLevelItem.name}",
                    color = CrystalPalette.General.secondaryText.current,
                )
            }
        }
    }
}
