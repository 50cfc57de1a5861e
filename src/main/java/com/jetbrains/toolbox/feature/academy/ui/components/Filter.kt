/*
 * Builds a filter anchor and a dropdown whose items are grouped into sections shown side by side.
 * Items go from MultiColumnDropdown through DropdownContainer into MultiColumnDropdownContent,
 * which groups them with extractSections and gives each section an equal-width column, with
 * vertical dividers between columns. Inside a section, a columnCount above 1 splits the items into
 * two halves. A click on an item closes the dropdown first, then passes the item to the caller's
 * onItemClick.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.DropdownAnchorScope
import org.jetbrains.crystal.DropdownContainer
import org.jetbrains.crystal.DropdownContent
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Item
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.SelectSeparator
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * Values are in the order start, top, end, bottom: 1 unit at the start, 0.5 at the end and 0.25
 * above and below.
 */
private val DefaultFilterPaddings = PaddingValues(getUnit(1), getUnit(0.25), getUnit(0.5), getUnit(0.25))

/**
 * When isSelected is true, the anchor sits on a primary-background island inside a
 * secondary-background row, followed by a close IconButton. onClick is wired only to that button,
 * so it has no effect when nothing is selected. The given modifier always goes to SelectAnchor,
 * never to the outer Row.
 */
@Composable
internal fun FilterAnchor(
    expanded: Boolean ,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultFilterPaddings,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    if (isSelected) {
        Row(modifier = Modifier.background(CrystalPalette.General.secondaryBackground.current, islandShape).clip(islandShape), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.background(CrystalPalette.General.primaryBackground.current, islandShape).clip(islandShape)) {
                SelectAnchor(expanded, modifier, padding = padding, content = content)
            }
            Spacer(Modifier.size(getUnit(0.5)))
            IconButton(GenericImageKeys.close, onClick, Modifier.cursor(PointerIcon.Hand), iconSize = defaultIconSize, tint = CrystalPalette.General.secondaryIcon.current)
            Spacer(Modifier.size(getUnit(0.75)))
        }
    }  else {
        SelectAnchor(expanded, modifier, padding = padding, content = content)
    }
}

/**
 * Settings are passed to DropdownContainer by position, so their order must match that function's
 * parameters. The content lambda receives closeDropdown, and the dropdown is closed before the
 * caller's onItemClick runs.
 */
@Composable
fun <T> MultiColumnDropdown(
    items: List<ISelectItem<T>>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    onItemClick: (DropdownItem) -> Unit = {},
    enabled: Boolean = true,
    columnCount: Int = 1,
    offset: DpOffset = DpOffset(0.dp, getUnit(0)),
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(),
    filterInput: (@Composable () -> Unit)? = null,
    anchor: @Composable DropdownAnchorScope.() -> Unit,
) {
    DropdownContainer(
        modifier,
        dropdownModifier,
        maxHeight,
        onOpen,
        onClose,
        enabled,
        offset,
        expandedState,
        anchorIndication,
        filterInput,
        anchor,
    ) { closeDropdown ->
        MultiColumnDropdownContent(
            items = items,
            columnCount = columnCount,
            onItemClick = { task ->
                closeDropdown()
                onItemClick(task)
            },
        )
    }
}

@Composable
internal fun <T> MultiColumnDropdownContent(items: List<ISelectItem<T?>>, columnCount: Int, onItemClick: (DropdownItem) -> Unit) {
    val sections = items.extractSections()

    // IntrinsicSize.Max makes the row as tall as its tallest section, which gives the
    // fillMaxHeight dividers a bounded height to stretch to.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    )  {
        // Each section gets weight 1f, so three sections each take a third of the width that is
        // left after the dividers.
        sections.forEachIndexed { index, sectionInfo ->
            Column(modifier = Modifier.weight(1f)) {
                MultiColumnDropdownSectionContent(
                    section = sectionInfo,
                    columnCount = columnCount,
                    onItemClick = onItemClick
                )
            }
            // Dividers go only between sections, so n sections give n-1 dividers.
            if (index != sections.lastIndex) {
                VerticalDivider(Modifier.padding(horizontal = getUnit(0.75)), LocalMenuStyle.current.separatorColor.current)
            }
        }
    }
}

@Composable
fun VerticalDivider(
    modifier: Modifier = Modifier,
    color: Color,
    thickness: Dp = 1.dp,
) {
    // A hairline divider is drawn one physical pixel wide
    val targetThickness = if (thickness == Dp.Hairline) (1f / LocalDensity.current.density).dp else thickness

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(targetThickness)
            .background(color)
    )
}

/**
 * Separators start a new section, titles go to the current section, and any other item is added to
 * the current section. For example, [A, separator, title, B, C] gives {A} and {title, B, C}. A
 * leading separator leaves the first section empty, and an empty list gives no sections and so no
 * columns.
 */
private fun <T> List<ISelectItem<T>>.extractSections(): List<SectionInfo<T>> {
    if (isEmpty()) {
        return emptyList()
    }

    // Init list with one empty section at the beginning
    val sectionBuilders = mutableListOf(SectionInfoBuilder<T>())
    forEach { item ->
        when (item) {
            is SelectSeparator -> sectionBuilders.add(SectionInfoBuilder())
            is SelectSectionTitle -> sectionBuilders.last().withTitle(item)
            else -> sectionBuilders.last().withItem(item)
        }
    }

    return sectionBuilders.map { it.build() }
}

/**
 * The title is drawn as an Item with a no-op click handler.
 */
@Composable
private fun <T> MultiColumnDropdownSectionContent(
    section: SectionInfo<T>,
    columnCount: Int,
    onItemClick: (DropdownItem) -> Unit
) {
    // Title
    section.title?.let { title ->
        Item(title, {})
    }

    // Items
    val items = section.items
    
    // Use multi-column layout only if columnCount > 1 and there are enough items
    if (columnCount > 1 && items.size >= 2) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // This rounds up so the left column takes the extra item: 5 items give 3 on the left
            // and 2 on the right. Any columnCount above 1 gives this same two-column split.
            val itemsPerColumn = (items.size + 1) / 2

            Column(modifier = Modifier.weight(1f)) {
                DropdownContent(items.take(itemsPerColumn), onItemClick)
            }

            Column(modifier = Modifier.weight(1f)) {
                DropdownContent(items.drop(itemsPerColumn), onItemClick)
            }
        }
    } else {
        // This path handles a columnCount of 1 or less, and sections with fewer than two items.
        Column(modifier = Modifier) {
            DropdownContent(items, onItemClick)
        }
    }
}
