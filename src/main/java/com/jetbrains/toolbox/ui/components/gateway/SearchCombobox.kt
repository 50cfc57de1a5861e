/*
 * Renders a searchable combobox: a bordered selector shows the item whose value matches `value`,
 * and clicking it opens a dropdown with a filter input above a scrollable list of items. Typing
 * narrows the list by case-insensitive substring match on labels, and `ListItemRender` highlights
 * the matched parts. A three-step `openState` goes Closed, Opened, Closing and back to Closed, and
 * the filter is cleared only when Closed is reached. The selector measures itself after layout so
 * the dropdown matches its width and fits the space below it. Item rows can carry extra field
 * rows, drawn by `FieldRows` according to each field's type.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon.Companion.Hand
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.compatibility.toImageData
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import com.jetbrains.toolbox.ui.views.GatewayUiFormField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.DropdownMenuInset
import org.jetbrains.crystal.DropdownMenuVerticalPadding
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Shows the item whose `value` equals the given value, falling back to the first item, so `items`
 * must not be empty because `first()` throws on an empty list. `onChange` receives only a non-null
 * item value.
 */
@Composable
fun SearchCombobox(
    label: String? = null,
    value: String,
    items: List<SearchComboboxItem>,
    searchLabel: String? = null,
    onChange: (String) -> Unit,
) {
    val windowState = LocalWindowInfo.current
    val density = LocalDensity.current
    val dropdownStyle = LocalMenuStyle.current
    val i18n = LocalI18n.current

    // Holds the filter input's text and selection; `closeDropdown` resets it to empty once the
    // closing delay ends.
    val filter = remember { mutableStateOf(TextFieldValue("")) }
    // `openDropdown` only moves from Closed, so a click on the selector while still Closing does
    // nothing.
    val openState = remember {
        mutableStateOf(
            OpenState.Closed
        )
    }
    val scope = rememberCoroutineScope()
    // Starts at zero and gets its real value after the first layout pass through
    // `onGloballyPositioned`.
    val contentWidthDp = remember { mutableStateOf(getUnit(0)) }
    val dropdownHeight = remember { mutableStateOf(0.dp) }
    // Recomputed on every recomposition; an empty filter keeps every item, since any string
    // contains the empty string.
    val filteredItems = items.filter { it.label.contains(filter.value.text, ignoreCase = true) }
    val selectedItem = items.find { it.value == value } ?: items.first()

    // Attached to the filter input and focused by the `LaunchedEffect` below whenever the menu
    // becomes Opened.
    val searchInputRequester = remember { FocusRequester() }
    SpacedColumn(
        spacing = getUnit(1),
        modifier = Modifier.onGloballyPositioned {
            // Both values are in pixels. For example, a 900 px window with the column ending at
            // 300 px leaves 600 px, which is 300 dp at density 2.
            val inputBottom = it.boundsInWindow().bottom
            val windowHeight = windowState.containerSize.height
            with(density) {
                dropdownHeight.value = (windowHeight - inputBottom).toDp()
                // The width covers the whole column, including the optional label, and becomes the
                // dropdown's width.
                contentWidthDp.value = it.size.width.toDp()
            }
        }
    ) {
        label?.let {
            Label(it, modifier = Modifier.padding(horizontal = getUnit(1)))
        }
        val selectorModifier =
            Modifier.border(1.dp, CrystalPalette.General.secondaryBorder.current, RoundedCornerShape(getUnit(1)))
        // The selector row uses the same renderer as the dropdown rows, with a chevron as its
        // trailing content.
        ListItemRender(selectedItem, { openDropdown(openState) }, modifier = selectorModifier) {
            ToggleIcon(openState.value == OpenState.Opened)
        }
    }

    WithContentColor(
        dropdownStyle.contentColor,
        LocalElevationOverlay provides DropdownElevationOverlay
    ) {
        val shape = RoundedCornerShape(dropdownStyle.cornerRadius)
        // Expanded only while Opened, so the menu collapses as soon as `closeDropdown` sets
        // Closing, even though the state becomes Closed later.
        DropdownMenu(
            expanded = openState.value == OpenState.Opened, onDismissRequest = {
                closeDropdown(scope, openState, filter)
            }, modifier = Modifier.border(
                1.dp,
                dropdownStyle.borderColor.current,
                shape
            ).background(
                dropdownStyle.backgroundColor.current, shape
            ).width(contentWidthDp.value)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = getUnit(1.5), vertical = getUnit(1)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    GenericImageKeys.search,
                )

                HSpacer(getUnit(1))
                Input(
                    value = filter.value,
                    modifier = Modifier.fillMaxWidth().focusRequester(searchInputRequester),
                    onValueChange = { filter.value = it },
                    label = searchLabel ?: i18n.tr("Type to filter"),
                )
                // Keyed on the open state, so it reruns on each transition but only requests focus
                // on Opened.
                LaunchedEffect(openState.value) {
                    if (openState.value == OpenState.Opened) {
                        searchInputRequester.requestFocus()
                    }
                }
            }
            ScrollableDropdownContent(
                modifier = Modifier.padding(dropdownStyle.paddingValues),
                maxHeight = dropdownHeight.value - DropdownMenuInset * 2 - DropdownMenuVerticalPadding * 2
            ) {
                // When nothing matches, this message is the only content, because the loop below
                // then draws no rows.
                if (filteredItems.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(getUnit(2)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = i18n.tr("No items matching this filter"))
                    }
                }
                filteredItems.forEachIndexed { index, item ->
                    ListItemRender(item, {
                        // An item with a null value closes the menu without calling `onChange`.
                        item.value?.let(onChange)
                        closeDropdown(scope, openState, filter)
                    }, filter = filter.value.text) {
                        // Compares with `value` directly, so the fallback first item gets no
                        // checkmark when no item has that value.
                        if (item.value == value) {
                            Icon(
                                GenericImageKeys.checkmark,
                                size = getUnit(2.5),
                            )
                        }
                    }
                    // Dividers go only between rows, never after the last one.
                    if (index != filteredItems.lastIndex) {
                        Divider(
                            modifier = Modifier.padding(dropdownStyle.separatorPadding), dropdownStyle.separatorColor.current
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable item: its label, optionally highlighted with `filter`, then the trailing
 * content, then any extra field rows. The selector and the dropdown rows both use it.
 */
@Composable
private fun ListItemRender(
    item: SearchComboboxItem,
    onItemClick: (SearchComboboxItem) -> Unit,
    filter: String? = null,
    modifier: Modifier = Modifier,
    labelContent: @Composable () -> Unit,
) {
    // `clickable` comes before the caller's modifier and the padding, so the click area takes in
    // the border and the padding sits inside the border.
    SpacedColumn(
        modifier = Modifier
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = LocalIndication.current, onClick = { onItemClick(item) })
            .then(modifier)
            .padding(getUnit(1.5))
            .cursor(Hand),
        spacing = getUnit(1.25)
    ) {
        // With a blank or null filter, the label is shown without highlighting.
        val itemLabel = if (filter.isNullOrBlank()) {
            AnnotatedString(item.label.breakable())
        } else {
            buildAnnotatedString {
                // Pieces that equal the filter, ignoring case, get the search-selection
                // background, while other pieces are appended plain.
                splitTextIncludingSubstrings(item.label, filter).forEachIndexed { index, it ->
                    if (index > 0) {
                        append(0xAD.toChar()) // soft hyphen to allow the line to be broken if it's too long
                    }
                    if (it.equals(filter, ignoreCase = true)) {
                        pushStyle(SpanStyle(background = CrystalPalette.General.searchTextSelection.current))
                        append(it.breakable())
                        pop()
                    } else {
                        append(it.breakable())
                    }
                }

            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the label all the width left over, which keeps the trailing content
            // at the right edge.
            Text(
                itemLabel,
                modifier = Modifier.weight(1f),
                style = TextStyle(fontWeight = FontWeight.Bold)
            )
            HSpacer(getUnit(1))
            labelContent()
        }

        // Each group in `content` becomes its own horizontal row of fields under the label.
        if (item.content.isNotEmpty()) {
            SpacedColumn(spacing = getUnit(1.25)) {
                item.content.forEach { row ->
                    row.fields.toList().FieldRows()
                }
            }
        }
    }
}


/**
 * Draws one horizontal row from the fields in the list, picking a renderer by each field's runtime
 * type; a nested `RowGroup` recurses into a row inside this row.
 */
@Composable
private fun List<RowGroup.RowField>.FieldRows() {
    SpacedRow(getUnit(1)) {
        this@FieldRows.forEach { field ->
            val visible by field.field.visibility.collectAsState()
            // The visibility flow is collected before this check, so a hidden field still
            // recomposes the row once it becomes visible.
            if (!visible) return@forEach
            val settings = field.settings
            val fieldModifier =
                if (settings.weight <= 0f) Modifier else Modifier.weight(settings.weight)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = fieldModifier) {
                // Ties each field's composition state to the field object, so state follows the
                // field when the list changes order.
                key(field.field) {
                    // Branches are checked in order and the first match wins; any type not listed
                    // goes to `GatewayUiFormField`.
                    when (val uiField = field.field) {
                        is ComposableUiComponent -> {
                            with(uiField) {
                                render(Modifier)
                            }
                        }

                        is LabelField -> {
                            val text by uiField.textState.collectAsState()
                            val style by uiField.labelStyleState.collectAsState()
                            // All four styles use body1; they differ only by bold weight, italic
                            // style, or the secondary text colour.
                            when (style) {
                                LabelStyleType.Normal -> Text(
                                    text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )

                                LabelStyleType.Bold -> Text(
                                    text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1,
                                    fontWeight = FontWeight.Bold
                                )

                                LabelStyleType.Italic -> Text(
                                    text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1,
                                    fontStyle = FontStyle.Italic
                                )

                                LabelStyleType.Secondary -> SecondaryText(
                                    text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )
                            }
                        }

                        is LinkField -> {
                            val text by uiField.textState.collectAsState()
                            val url by uiField.urlState.collectAsState()
                            // Only the link text is localized; the URL is passed through
                            // unchanged.
                            Link(
                                text.localize(LocalI18n.current),
                                url = url,
                                external = true
                            )
                        }

                        is IconField -> {
                            LabelIcon(uiField)
                        }

                        is RowGroup -> {
                            uiField.fields.toList().FieldRows()
                        }

                        else -> {
                            GatewayUiFormField(uiField)
                        }
                    }
                }

            }
        }
    }
}

/**
 * Draws the field's current icon at 16 by 16 dp and updates when its `iconState` changes.
 */
@Deprecated("Deprecated together with `IconField`")
@Composable
private fun LabelIcon(field: IconField) {
    val iconState = field.iconState.collectAsState()
    val icon = iconState.value.toImageData()
    val modifier = Modifier.size(16.dp, 16.dp)
    // Masked icons are tinted with the secondary text colour, while other icons keep their own
    // colours.
    val colorFilter = if (iconState.value.type == SvgIcon.IconType.Masked) {
        ColorFilter.tint(CrystalPalette.General.secondaryText.current)
    } else {
        null
    }
    ImageFromData(icon, modifier, colorFilter = colorFilter)
}

/**
 * Rotates the chevron to -180 degrees when open and back to 0 when closed, animating the change.
 */
@Composable
private fun ToggleIcon(isOpen: Boolean) {
    // Because the target follows `isOpen`, the chevron starts turning back as soon as Closing
    // begins.
    val animatedIconRotateAngle = animateFloatAsState(
        targetValue = if (isOpen) -180f else 0f,
        animationSpec = fastTween()
    )
    Icon(
        GenericImageKeys.chevronDown,
        modifier = Modifier.rotate(animatedIconRotateAngle.value)
    )
}

/**
 * Any state other than Closed is left unchanged, so an Opened or Closing menu is not reopened.
 */
private fun openDropdown(openState: MutableState<OpenState>) {
    if (openState.value == OpenState.Closed) {
        openState.value = OpenState.Opened
    }
}

/**
 * Sets Closing at once, which collapses the menu, then sets Closed and clears the filter after a
 * delay. Each call launches its own coroutine in `scope`.
 */
private fun closeDropdown(
    scope: CoroutineScope, openState: MutableState<OpenState>, filter: MutableState<TextFieldValue>
) {
    openState.value = OpenState.Closing
    scope.launch {
        // stay in the closing state briefly before fully closing and resetting the filter
        delay(200)
        openState.value = OpenState.Closed
        // The filter is cleared only after the delay, so the list keeps its filtered items until
        // then.
        filter.value = TextFieldValue("")
    }
}
