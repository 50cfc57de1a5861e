/*
 * Lays out the course catalog filter row: a tag dropdown and two toggles, each writing its change
 * to CatalogFilterEntity through changeDatabase. The tag dropdown records its anchor's position in
 * the window on every layout pass, and from that position it works out how much room is left below
 * and to the right, which limits the dropdown's size. A generic TagsFilter wraps
 * MultiColumnDropdown. It matches the selected value to a SelectItem to draw the anchor and passes
 * the value of each clicked SelectItem to onSelectedChange.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilter
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.LanguageTag
import com.jetbrains.toolbox.feature.academy.ui.data.SubjectTag
import com.jetbrains.toolbox.feature.academy.ui.data.Tag
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.page.components.localPageLazyGridColumnCount
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.decorations.rememberDefaultIndication

/**
 * Upper limit on dropdown width, applied even when the window has more room; its value is compared
 * with the available width in dp.
 */
private val MAX_DROPDOWN_WIDTH = 81.unit

/**
 * Gap kept between the dropdown and the window's bottom edge, subtracted from the available
 * height.
 */
private val BOTTOM_DROPDOWN_PADDING = 8.unit

/**
 * Gap kept between the dropdown and the window's right edge, subtracted from the available width.
 */
private val RIGHT_DROPDOWN_PADDING = 4.unit

@Composable
fun FlowRowScope.CourseCatalogFilter(catalogFilter: CatalogFilter) {
    val i18n = localI18n.current
    // All three children align by baseline, so the dropdown text and the toggle labels line up in
    // the flow row.
    TagsFilter(catalogFilter, Modifier.alignByBaseline())
    Toggle(
        label = { Text(i18n.tr("Beginner-friendly"), it) },
        checked = catalogFilter.isBeginnerFriendly,
        modifier = Modifier.alignByBaseline(),
        onCheckedChange = changeDatabase { value: Boolean -> CatalogFilterEntity.toggleBeginnerFriendly(value) }
    )
    Toggle(
        label = { Text(i18n.tr("By JetBrains Academy"), it) },
        checked = catalogFilter.isByJetBrainsAcademy,
        modifier = Modifier.alignByBaseline(),
        onCheckedChange = changeDatabase { value: Boolean -> CatalogFilterEntity.toggleByJetBrainsAcademy(value) }
    )
}

@Composable
private fun TagsFilter(catalogFilter: CatalogFilter, modifier: Modifier = Modifier) {
    val i18n = localI18n.current
    // Subjects come first, then languages; each entry's value is its label, and both enum kinds
    // are typed as SelectItem<Tag> so they share one list.
    val items = selectItems {
        section(i18n.tr("Subjects")) {
            for (subject in SubjectTag.entries) {
                item(SelectItem<Tag>(subject.value, subject))
            }
        }
        section(i18n.tr("Languages")) {
            for (language in LanguageTag.entries) {
                item(SelectItem<Tag>(language.value, language))
            }
        }
    }
    // Both positions start at 0 until the first positioning callback, so the first size assumes
    // the anchor sits at the window's top-left; each later write triggers recomposition with real
    // bounds.
    var bottomAnchorPosition by remember { mutableStateOf(0f) }
    var leftAnchorPosition by remember { mutableStateOf(0f) }
    val availableSize = calculateAvailableSize(bottomAnchorPosition, leftAnchorPosition)
    TagsFilter<Tag?>(
        items = items,
        selectedValue = catalogFilter.tag,
        modifier = modifier
            .onGloballyPositioned { coords ->
                val bounds = coords.boundsInWindow()
                // The bottom edge limits the height and the left edge limits the width.
                bottomAnchorPosition = bounds.bottom
                leftAnchorPosition = bounds.left
            },
        placeholderContent = { Text(text = i18n.tr("All topics")) },
        dropdownModifier = Modifier.requiredWidthIn(max = availableSize.width.value.coerceAtMost(MAX_DROPDOWN_WIDTH.value).dp),
        maxHeight = availableSize.height,
        onSelectedChange = changeDatabase { tag -> CatalogFilterEntity.setTag(tag) },
        onClose = changeDatabase { CatalogFilterEntity.reset() }
    )
}

/**
 * Both inputs and containerSize are in window pixels. Example: a window 800px high, an anchor
 * bottom at 600px and 16px of padding leave 184px, which is 92dp at density 2. A result below zero
 * is clamped to 0.
 */
@Composable
private fun calculateAvailableSize(
    bottomAnchorPosition: Float,
    leftAnchorPosition: Float,
): DpSize {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val bottomPaddingPx = with(density) { BOTTOM_DROPDOWN_PADDING.toPx() }
    val rightPaddingPx = with(density) { RIGHT_DROPDOWN_PADDING.toPx() }
    val availableHeightPx = (windowInfo.containerSize.height - bottomAnchorPosition - bottomPaddingPx)
        .coerceAtLeast(0f)
    val availableWidthPx = (windowInfo.containerSize.width - leftAnchorPosition - rightPaddingPx)
        .coerceAtLeast(0f)
    val maxDropdownHeight = with(density) { availableHeightPx.toDp() }
    val maxDropdownWidth = with(density) { availableWidthPx.toDp() }
    return DpSize(maxDropdownWidth, maxDropdownHeight)
}

@Composable
private fun <T> TagsFilter(
    items: List<ISelectItem<T>>,
    selectedValue: T,
    modifier: Modifier = Modifier,
    placeholderContent: @Composable () -> Unit = { Text(text = localI18n.current.tr("Select item")) },
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication = rememberDefaultIndication(islandCornerRadius),
    enabled: Boolean = true,
    onClose: () -> Unit,
    onSelectedChange: (T) -> Unit,
) {
    // Keeps the latest items and selection readable without restarting state.
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // Only SelectItem entries are searched. A selection with no equal value, such as a null tag,
    // gives null here.
    val selectedItemState =
        currentItems.filterIsInstance<SelectItem<T>>().firstOrNull { it.value == currentSelectedValue }
    // The dropdown's column count follows the page grid's column count.
    val verticalPaddings = localPageLazyGridColumnCount.current
    // Clicks on entries that are not SelectItem are ignored; the cast assumes every SelectItem in
    // items carries T.
    val onItemSelected = { item: DropdownItem ->
        if (item is SelectItem<*>) {
            @Suppress("UNCHECKED_CAST")
            val selectedItem = item as SelectItem<T>
            onSelectedChange(selectedItem.value)
        }
    }
    MultiColumnDropdown(
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onItemClick = onItemSelected,
        items = items,
        enabled = enabled,
        columnCount = verticalPaddings,
        expandedState = expandedState,
        anchorIndication = anchorIndication,
    ) {
        // The anchor counts as selected only when a matching item with a non-null value was found.
        FilterAnchor(
            expanded = expandedState.value,
            isSelected = selectedItemState?.value != null,
            modifier = anchorModifier.dropdownAnchor(),
            onClick = onClose
        ) {
            // Draws the matched item's content with true; with no match, the placeholder is drawn
            // instead.
            selectedItemState?.content?.invoke(true) ?: placeholderContent()
        }
    }
}
