package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.internal.DataUri
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.DropdownMenuInset
import org.jetbrains.crystal.DropdownMenuVerticalPadding
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun Combobox(
    value: TextFieldValue,
    items: List<ComboboxItem>,
    modifier: Modifier = Modifier,
    label: String? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onInput: (TextFieldValue) -> Unit
) {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current

    val isAutocompleteOpen = remember { mutableStateOf(false) }
    val isAutocompleteClosing = remember { mutableStateOf(false) }

    val currentValue = rememberUpdatedState(value)
    // Built once with the first items and text. Later item lists reach it only through updateItems
    // below.
    val autocompleteProvider = remember { AutocompleteProvider(items, currentValue.value.text) }

    // Keeps the provider in step with new items. The dropdown opens on its own only when there is
    // typed text, so an empty field stays closed.
    LaunchedEffect(items) {
        autocompleteProvider.updateItems(items)

        if (isAutocompleteOpen.value && !autocompleteProvider.any) {
            // Close the dropdown if there are no suggestions
            isAutocompleteOpen.value = false

        } else if (!isAutocompleteOpen.value && autocompleteProvider.any && currentValue.value.text.isNotEmpty()) {
            // Show the dropdown if autocomplete gets a new suggestion list with filter applied
            isAutocompleteOpen.value = true
        }
    }

    val suggestions by autocompleteProvider.suggestions.collectAsState()

    // Keyed on the list and the open state, so the highlight goes back to the first selectable row
    // whenever suggestions change or the dropdown opens or closes.
    val selectedItemIndex = remember(suggestions, isAutocompleteOpen.value) { mutableStateOf(suggestions.firstSelectableIndex) }

    val inputWidthDp = remember { mutableStateOf(0.unit) }
    val inputBottomToWindowBottomDp = remember { mutableStateOf(0.dp) }
    val inputFocusRequester = remember { FocusRequester() }

    val coroutineScope = rememberCoroutineScope()

    Input(
        value = value,
        modifier = modifier
            .focusRequester(inputFocusRequester)
            .onGloballyPositioned { layoutCoordinates ->
                inputBottomToWindowBottomDp.value = with(density) {
                    (windowInfo.containerSize.height - layoutCoordinates.boundsInWindow().bottom).toDp()
                }
                inputWidthDp.value = with(density) { layoutCoordinates.size.width.toDp() }
            }.onPreviewKeyEvent { event ->
                if (!event.isKeyDownEvent()) {
                    return@onPreviewKeyEvent false
                }

                if (isAutocompleteOpen.value) {
                    when (event.key) {
                        Key.Escape -> {
                            closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen)
                            true
                        }

                        Key.DirectionUp -> {
                            selectedItemIndex.value = suggestions.getPreviousSelectableIndex(selectedItemIndex.value)
                            true
                        }

                        Key.DirectionDown -> {
                            selectedItemIndex.value = suggestions.getNextSelectableIndex(selectedItemIndex.value)
                            true
                        }

                        // Enter and Tab are consumed even when no selectable row exists, so Tab
                        // never moves focus while the dropdown is open.
                        Key.Enter, Key.Tab -> {
                            when (val item = suggestions.getSelectableItem(selectedItemIndex.value)) {
                                is ComboboxItem.Value -> {
                                    // Filter and value change after the close delay, so the list
                                    // stays the same while the menu closes.
                                    closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                                        autocompleteProvider.applyFilter(item.text)
                                        onInput(TextFieldValue(item.text, selection = TextRange(item.text.length)))
                                    }
                                }

                                is ComboboxItem.Action -> {
                                    closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                                        item.onClick()
                                    }
                                }

                                else -> {
                                    // No selectable items are here
                                }
                            }

                            true
                        }

                        else -> false
                    }
                } else if (event.key == Key.DirectionDown) {
                    openAutocomplete(autocompleteProvider, isAutocompleteOpen)
                    true
                } else {
                    false
                }
            }.onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                if (isAutocompleteClosing.value) {
                    // Don't reopen dropdown when closing it with close button click or Esc button press
                    return@onPointerEvent
                }
                openAutocomplete(autocompleteProvider, isAutocompleteOpen)
            }.testTag("ComboboxInput"),
        onInput = { newValue ->
            if (newValue.text.isEmpty()) {
                closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                    autocompleteProvider.applyFilter(newValue.text)
                }
            } else if (newValue.text != value.text) {
                // Probes the new text without applying it. When nothing would match, the filter is
                // applied only after the close, so the visible list does not change while closing.
                if (autocompleteProvider.getSuggestions(newValue.text).any) {
                    autocompleteProvider.applyFilter(newValue.text)
                    openAutocomplete(autocompleteProvider, isAutocompleteOpen)
                } else {
                    closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                        autocompleteProvider.applyFilter(newValue.text)
                    }
                }
            }
            onInput(newValue)
        },
        label = label,
        isError = isError,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        trailingContent = {
            AutocompleteToggle(
                expanded = isAutocompleteOpen.value,
                modifier = Modifier.offset(y = 2.5.dp),
                enabled = suggestions.any,
            )
        },
    )

    ListAutocomplete(
        items = suggestions.list,
        filter = value.text,
        selectedItemIndex = selectedItemIndex.value,
        expanded = isAutocompleteOpen.value,
        width = inputWidthDp.value,
        maxHeight = inputBottomToWindowBottomDp.value,
        onDismissRequest = {
            closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen)
        },
        onItemDelete = { suggestion ->
            if (suggestions.list.size == 1) {
                closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                    suggestion.onDelete?.invoke()
                }
            } else {
                suggestion.onDelete?.invoke()
            }
        },
        onItemClick = { suggestion ->
            closeAutocomplete(coroutineScope, isAutocompleteClosing, isAutocompleteOpen) {
                when (suggestion) {
                    is ComboboxItem.Value -> {
                        autocompleteProvider.applyFilter(suggestion.text)
                        onInput(TextFieldValue(suggestion.text, selection = TextRange(suggestion.text.length)))

                        // Focus returns to the input, since the selected row took focus in
                        // AutocompleteItem.
                        inputFocusRequester.requestFocus()
                    }

                    is ComboboxItem.Action -> {
                        suggestion.onClick()
                    }

                    else -> {}
                }
            }
        },
    )
}

@Composable
private fun ListAutocomplete(
    items: List<ComboboxItem>,
    filter: String,
    selectedItemIndex: Int,
    expanded: Boolean,
    width: Dp,
    maxHeight: Dp,
    onDismissRequest: () -> Unit,
    onItemDelete: (ComboboxItem.Value) -> Unit,
    onItemClick: (ComboboxItem) -> Unit
) {
    val menuColors = LocalMenuStyle.current

    WithContentColor(menuColors.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
        val dropdownShape = RoundedCornerShape(menuColors.cornerRadius)

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier
                .border(1.dp, menuColors.borderColor.current, dropdownShape)
                .background(menuColors.backgroundColor.current, dropdownShape)
                .width(width),
            properties = PopupProperties(focusable = false)
        ) {
            // Nothing is laid out for an empty list, even while expanded.
            if (items.isEmpty()) return@DropdownMenu
            ScrollableDropdownContent(
                maxHeight = maxHeight - DropdownMenuInset - DropdownMenuVerticalPadding * 2,
                modifier = Modifier.padding(menuColors.paddingValues),
            ) {
                items.forEachIndexed { index, item ->
                    key(item.text) {
                        val isItemSelected = index == selectedItemIndex
                        when (item) {
                            is ComboboxItem.Value -> {
                                AutocompleteItem(
                                    text = item.text,
                                    filter = filter,
                                    isSelected = isItemSelected,
                                    onDelete = if (item.onDelete == null) null else {
                                        { onItemDelete(item) }
                                    },
                                    onClick = { onItemClick(item) },
                                )
                            }

                            is ComboboxItem.Action -> {
                                AutocompleteItem(
                                    text = item.text,
                                    filter = filter,
                                    isSelected = isItemSelected,
                                    onClick = { onItemClick(item) },
                                )
                            }

                            is ComboboxItem.Group -> {
                                AutocompleteGroup(
                                    text = item.text,
                                    icon = null,
                                    onClick = item.action?.let { { it.run() } },
                                )
                            }

                            is Divider -> {
                                AutocompleteDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

private val AutocompleteValuePadding = PaddingValues(
    start = 1.5.unit,
    top = 0.5.unit,
    end = 0.5.unit,
    bottom = 0.5.unit,
)

private val AutocompleteGroupPadding = PaddingValues(
    start = 1.5.unit,
    top = 0.75.unit,
    end = 0.5.unit,
    bottom = 0.75.unit,
)

@Composable
private fun AutocompleteItem(
    text: String,
    filter: String,
    modifier: Modifier = Modifier,
    columnModifier: Modifier = Modifier,
    isSelected: Boolean = false,
    onDelete: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val colors = LocalMenuStyle.current

    val buttonFocusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val rippleIndication = rememberDefaultIndication(radius = colors.cornerRadius, color = colors.indicationColor)
    val pressInteraction = remember { PressInteraction.Press(Offset.Zero) }
    val isButtonHovered by interactionSource.collectIsHoveredAsState()
    Column(
        modifier = columnModifier
            .focusRequester(buttonFocusRequester)
            .clickable(
                interactionSource = interactionSource,
                indication = rippleIndication,
                onClick = onClick,
            )
            .fillMaxWidth()
            .padding(AutocompleteValuePadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.unit),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = if (filter.isEmpty()) {
                    AnnotatedString(text.breakable())
                } else {
                    buildAnnotatedString {
                        // Pieces equal to the filter, ignoring case, get the selection background.
                        // For "fooBar" with filter "bar", only "Bar" is highlighted.
                        splitTextIncludingSubstrings(text, filter).forEachIndexed { index, s ->
                            if (index > 0) {
                                // A soft hyphen between pieces gives the text a break point at
                                // each match boundary.
                                append('\u00AD')
                            }
                            if (s.equals(filter, true)) {
                                pushStyle(SpanStyle(background = CrystalPalette.General.searchTextSelection.current))
                                append(s.breakable())
                                pop()
                            } else {
                                append(s.breakable())
                            }
                        }
                    }
                },
                modifier = modifier.padding(vertical = 0.5.unit).weight(1f).alignByBaseline()
            )
            // The box keeps its size when the delete button is hidden, so the text width does not
            // change on hover.
            Box(modifier = Modifier.size(defaultIconContainerSize).alignByBaseline()) {
                // Deletion is offered only for rows that have onDelete, and only while the row is
                // hovered.
                if (onDelete != null && isButtonHovered) {
                    IconButton(
                        icon = GenericImageKeys.add,
                        modifier = Modifier.rotate(45f),
                        tint = CrystalPalette.General.secondaryText.current,
                        contentDescription = i18n.tr("Delete"),
                        onClick = onDelete,
                    )
                }
            }
        }
    }

    // The selected row shows the pressed indication and takes focus. The same Press instance is
    // kept so the later Cancel matches it and clears the highlight.
    LaunchedEffect(isSelected) {
        // Wait a moment before emitting the press state and taking focus
        delay(1)
        val interaction = if (isSelected) pressInteraction else PressInteraction.Cancel(pressInteraction)
        // tryEmit does not suspend, so it returns false when the event cannot be emitted; focus is
        // then left alone.
        if (interactionSource.tryEmit(interaction) && isSelected) {
            buttonFocusRequester.requestFocus()
        }
    }
}

@Composable
private fun AutocompleteGroup(
    text: String,
    icon: DataUri?,
    onClick: (() -> Unit)?
) {
    SpacedRow(
        spacing = 0.25.unit,
        modifier = Modifier.padding(AutocompleteGroupPadding),
    ) {
        SecondaryText(
            text = text,
            modifier = Modifier.alignByBaseline().weight(1f, fill = false),
        )
        // The icon is shown only when it can be clicked.
        if (icon != null && onClick != null) {
            alignedByBaseline {
                val interactionSource = remember { MutableInteractionSource() }
                val rippleIndication = rememberDefaultIndication(radius = 0.5.unit)
                ImageFromDataUrl(
                    imageContent = icon,
                    modifier = Modifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = rippleIndication,
                            role = Role.Button,
                            onClick = onClick,
                        )
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(0.5.unit)
                        .size(1.5.unit),
                    colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
                )
            }
        }
    }
}

@Composable
private fun AutocompleteDivider() {
    val menuStyle = LocalMenuStyle.current
    Divider(
        modifier = Modifier.padding(menuStyle.separatorPadding),
        color = menuStyle.separatorColor.current
    )
}

@Composable
private fun AutocompleteToggle(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Turns the chevron upside down while the dropdown is open.
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) -180F else 0F,
        animationSpec = fastTween(),
    )
    // Not focusable, so Tab moves past the chevron. It only mirrors the open state.
    IconButton(
        icon = GenericImageKeys.chevronDown,
        modifier = modifier
            .focusProperties { canFocus = false }.rotate(iconRotateAngle),
        enabled = enabled,
        onClick = {} // The toggle only shows the dropdown state and handles no clicks itself
    )
}

/**
 * Any modifier key disqualifies the event, so Shift+Tab, Ctrl+Enter and similar shortcuts reach
 * the Input untouched.
 */
private fun KeyEvent.isKeyDownEvent() =
    type == KeyEventType.KeyDown && !isMetaPressed && !isCtrlPressed && !isAltPressed && !isShiftPressed

/**
 * Does nothing without suggestions, so the dropdown is never opened empty.
 */
private fun openAutocomplete(
    autocompleteProvider: AutocompleteProvider,
    isAutocompleteOpen: MutableState<Boolean>,
) {
    if (autocompleteProvider.any) {
        isAutocompleteOpen.value = true
    }
}

/**
 * Closing hides the dropdown at once and runs onAnimationEnd 75 ms later, so filter or value
 * changes land after the menu is gone. While a close is pending, further close requests are
 * ignored, callback included. When the dropdown is already closed, the callback runs right away.
 */
private fun closeAutocomplete(
    coroutineScope: CoroutineScope,
    isAutocompleteClosing: MutableState<Boolean>,
    isAutocompleteOpen: MutableState<Boolean>,
    onAnimationEnd: (() -> Unit)? = null,
) {
    if (isAutocompleteClosing.value) return

    if (!isAutocompleteOpen.value) {
        onAnimationEnd?.invoke()
        return
    }

    isAutocompleteClosing.value = true
    isAutocompleteOpen.value = false

    coroutineScope.launch {
        delay(75)
        onAnimationEnd?.invoke()
        isAutocompleteClosing.value = false
    }
}
