/*
 * Shows chat sessions in one of two forms: a dropdown selector when the sidebar is hidden, or a
 * scrollable sidebar list, where each session is a one-line title that can be renamed inline or
 * deleted. ChatHistory reads the current session from the common state entity and picks either a
 * plain title or the selector. Both the selector and the sidebar build their rows with
 * ChatHistoryEntry. Each entry keeps its own edit-mode state and, while editing, swaps its text
 * for ChatHistoryEntryEditor. Renames go out through onTitleChange, and deletes and selection
 * changes run inside lambdas wrapped by changeDatabase.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.ensureKeyboardInputMode
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.DefaultIndicationColor
import org.jetbrains.crystal.decorations.FilledIndicationFactory
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle

@Composable
fun ChatHistory(sessions: List<ChatSessionEntity>, sidebarIsVisible: Boolean, modifier: Modifier = Modifier) {
    // When no common state exists, currentSessionId is null and no session in the list can match
    // it.
    val commonState = ChatCommonStateEntity.singleOrNull()
    val currentSessionId = commonState?.currentSession
    if (sidebarIsVisible) {
        // When the sidebar is visible, it already lists every session, so this place only shows
        // the current session's title. If no session equals the current one, nothing is drawn.
        val currentSession = sessions.firstOrNull { it == currentSessionId }
        if (currentSession != null) {
            ChatTitle(currentSession.title, CrystalPalette.General.secondaryText.current, modifier.padding(DefaultClickablePadding))
        }
    } else {
        // The menu padding override applies only inside this provider, so only the history
        // dropdown gets the tighter padding.
        CompositionLocalProvider(
            LocalMenuStyle provides LocalMenuStyle.current.copy(
                paddingValues = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
            )
        ) {
            // ChatHistorySelector calls require on its items, so passing an empty sessions list
            // here throws IllegalArgumentException during composition.
            ChatHistorySelector(
                sessions,
                currentSessionId,
                modifier,
                onTitleChange = changeDatabase { session, value ->
                    session.setTitle(value)
                },
                onSelectedChange = changeDatabase { session ->
                    ChatCommonStateEntity.setCurrentSession(session)
                }
            )
        }
    }
}

/**
 * A dropdown whose anchor shows the selected title. Each menu row is a ChatHistoryEntry with a
 * hover actions button.
 */
@Composable
private fun ChatHistorySelector(
    items: List<ChatSessionEntity>,
    selected: ChatSessionEntity?,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 560.dp,
    onTitleChange: (ChatSessionEntity, String) -> Unit,
    onSelectedChange: (ChatSessionEntity) -> Unit
) {
    require(items.isNotEmpty()) { "Items are empty" }
    // This expanded flag is shared by the Dropdown and every row's delete handler, so deleting a
    // row also collapses the list.
    val isListExpanded = remember { mutableStateOf(false) }
    // This is null when selected is null or is not in items, and the anchor then falls back to
    // "History".
    val selectedItem = items.firstOrNull { it == selected }

    // The SelectItem list is rebuilt on every recomposition. Each row's content closes over its
    // own session for delete and rename.
    val selectItems = items.map { item ->

        SelectItem(
            value = item,
            content = { _ ->
                val deleteRequestHandler = changeDatabase {
                    // The row collapses the list first and only then runs this delete, so the
                    // dropdown is not left open over a removed entry.
                    delete(item)
                }
                ChatHistoryEntry(
                    item,
                    onDeleteRequest = {
                        isListExpanded.value = false
                        deleteRequestHandler()
                    },
                    onTitleChange = onTitleChange,
                )
            }
        )
    }
    // Clicks are reported through onItemClick. Only SelectItem clicks are turned into a selection
    // change.
    Dropdown(
        items = selectItems,
        modifier = modifier,
        maxHeight = maxHeight,
        expandedState = isListExpanded,
        onItemClick = {
            if (it is SelectItem<*>) {
                // Every element of selectItems was built above from a ChatSessionEntity, so the
                // cast matches the values that were stored.
                @Suppress("UNCHECKED_CAST")
                onSelectedChange((it as SelectItem<ChatSessionEntity>).value)
            }
        },
    ) {
        SelectAnchor(
            expanded = isListExpanded.value,
            padding = DefaultClickablePadding,
        ) {
            // A selected session whose title is null reaches ChatTitle as null and is shown as
            // "Untitled".
            ChatTitle(
                if (selected != null && selectedItem != null) selectedItem.title else "History",
            )
        }
    }
}


/**
 * One history row that shows a title, switches to an inline editor on rename, and offers rename
 * and delete. These actions come from a hover button (selector) or a right-click context menu
 * (sidebar).
 */
@Composable
fun ChatHistoryEntry(
    item: ChatSessionEntity,
    modifier: Modifier = Modifier,
    showActionsButton: Boolean = true,
    useContextMenu: Boolean = false,
    onDeleteRequest: () -> Unit,
    onTitleChange: (ChatSessionEntity, String) -> Unit,
) {
    // The content alpha is folded into the color so that the editor text and cursor brush match
    // the surrounding text.
    val textColor = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    val textStyle = LocalTextStyle.current.copy(color = textColor)
    // This interaction source records hover only when showActionsButton is true, and that hover
    // state controls the actions menu.
    val interactionSource = remember { MutableInteractionSource() }
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Edit mode is local to this row. Rename from either the hover menu or the context menu turns
    // it on, and submit or cancel turns it off.
    var editModeEnabled by remember { mutableStateOf(false) }
    // The Box stacks the context menu at the top start of the row, outside the HorizontalZebra
    // layout.
    Box(Modifier, Alignment.TopStart) {
        HorizontalZebra(
            spacing = 1.unit,
            modifier = Modifier
                .then(if (useContextMenu) {
                    // A secondary click opens the context menu. The menu closes itself through
                    // onDismissRequest below.
                    Modifier.onSecondaryClick {
                        contextMenuExpandedState.value = true
                    }
                } else {
                    Modifier
                }).then(if (showActionsButton) {
                    Modifier.hoverable(interactionSource)
                } else {
                    Modifier
                }).then(modifier),
            verticalAlignment = if (showActionsButton) Alignment.Top else Alignment.CenterVertically,
        ) {
            val itemTitle = item.title
            // The remember key is the title, so a title change from elsewhere rebuilds the edit
            // value. The whole text starts selected, so the first keystroke replaces it: "Plan"
            // gives TextRange(0, 4).
            var editValue by remember(itemTitle) {
                val text = itemTitle ?: ""
                mutableStateOf(
                    TextFieldValue(
                        text,
                        TextRange(0, text.length),
                    )
                )
            }
            // The editor takes this requester and asks for focus when it first appears.
            val focusRequester = remember { FocusRequester() }

            if (editModeEnabled) {
                ChatHistoryEntryEditor(
                    editValue,
                    onValueChange = { editValue = it },
                    onSubmit = { text ->
                        onTitleChange(item, text)
                        editModeEnabled = false
                    },
                    onCancel = {
                        val text = itemTitle ?: ""
                        editValue = TextFieldValue(text, TextRange(0, text.length))
                        editModeEnabled = false
                    },
                    textStyle,
                    textColor,
                    focusRequester
                )
            } else {
                // The tooltip resets whenever edit mode changes. After that it is only set by the
                // text layout callback below.
                var tooltip: String? by remember(editModeEnabled) { mutableStateOf(null) }
                // The row shows the edit buffer rather than item.title directly. A null or empty
                // title displays as "Untitled".
                val text = editValue.text.ifEmpty { "Untitled" }
                TooltipArea(
                    tooltip,
                    modifier = if (showActionsButton) Modifier.weight(1f).alignByBaseline() else Modifier.weight(1f)
                ) {
                    // The tooltip holds the full text only when the layout reports visual
                    // overflow, meaning the single line was cut off with an ellipsis. Baseline
                    // alignment is dropped while a tooltip is set.
                    Text(
                        text,
                        modifier = if (showActionsButton && tooltip == null) Modifier.weight(1f).alignByBaseline() else Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = {
                            tooltip = if (it.hasVisualOverflow) text else null
                        }
                    )
                }

                if (showActionsButton) {
                    // Hover controls both alpha and enabled. The hidden menu keeps its space in
                    // the row, so the title width does not jump on hover.
                    val isHovered by interactionSource.collectIsHoveredAsState()
                    alignedByBaseline {
                        ChatHistoryMenu(
                            modifier = Modifier.alpha(if (isHovered) 1f else 0f),
                            enabled = isHovered,
                            onRenameRequest = {
                                editModeEnabled = true
                            },
                            onDeleteRequest = onDeleteRequest
                        )
                    }
                }
            }
        }
        // Only sidebar rows use the context menu. Its rename and delete requests share this row's
        // edit state and delete callback.
        if (useContextMenu) {
            ChatHistoryContextMenu(contextMenuExpandedState, onDismissRequest = {
                contextMenuExpandedState.value = false
            }, onRenameRequest = {
                editModeEnabled = true
            }, onDeleteRequest = onDeleteRequest)
        }
    }
}

/**
 * An inline title editor. Enter submits the trimmed text, Tab moves focus and cancels, and the
 * editor takes focus as soon as it is composed.
 */
@Composable
private fun ChatHistoryEntryEditor(
    editableValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    textStyle: TextStyle,
    textColor: Color,
    focusRequester: FocusRequester
) {
    val inputModeManager = LocalInputModeManager.current
    val focusManager = LocalFocusManager.current
    BasicTextField(
        editableValue,
        onValueChange = onValueChange,
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxWidth()
            .padding(vertical = 0.5.unit)
            .heightIn(min = 2.unit)
            .onPreviewKeyEvent {
                // Only key-down events are handled. Key-up and other event types return false and
                // pass through.
                if (it.type == KeyEventType.KeyDown) {
                    when (it.key) {
                        Key.Enter -> {
                            // Enter on blank text is consumed but does nothing, so the editor
                            // stays open. Otherwise the text is trimmed before submitting: "
                            // Notes  " becomes "Notes".
                            if (editableValue.text.isNotBlank()) {
                                onSubmit(editableValue.text.trim())
                            }
                            true
                        }
                        Key.Tab -> {
                            // Tab switches to keyboard input mode and moves focus forward, or
                            // backward with Shift. It then cancels, which restores the stored
                            // title and leaves edit mode.
                            inputModeManager.ensureKeyboardInputMode()
                            focusManager.moveFocus(if (it.isShiftPressed) {
                                FocusDirection.Previous
                            } else {
                                FocusDirection.Next
                            })
                            onCancel()
                            true
                        }
                        // Returning true marks the space key-down as handled in the preview pass,
                        // so it is not dispatched any further.
                        Key.Spacebar -> {
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            },
        enabled = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(textColor),
    )
    // Keyed on Unit, this runs once each time the editor enters composition. That means entering
    // edit mode always focuses the field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Lists every session, newest first by created, and highlights the current one. Rows use a context
 * menu instead of a hover actions button.
 */
@Composable
fun ChatHistorySidebar(
    modifier: Modifier = Modifier,
    onTitleChange: (ChatSessionEntity, String) -> Unit,
    onSelectedChange: (ChatSessionEntity) -> Unit,
) {
    // This is null when the current indication is not a FilledIndicationFactory. The highlight
    // then uses DefaultIndicationColor and a 1-unit corner radius.
    val localIndication = LocalIndication.current as? FilledIndicationFactory
    val commonState = ChatCommonStateEntity.singleOrNull()
    val selected = commonState?.currentSession
    val items = ChatSessionEntity.all().sortedByDescending { it.created }
    // With no sessions, nothing is composed at all, not even the scroll container.
    if (items.isEmpty()) return

    ScrollableColumn(modifier, padding = PaddingValues()) {
        VerticalZebra(spacing = 0.5.unit) {
            items.forEach { item ->
                val isSelected = item == selected
                // The selected row gets only a background, with no click handler. The other rows
                // get a hand cursor and select their session on click.
                val selectedModifier = if (isSelected) Modifier.run {
                    background(
                        localIndication?.backgroundColor ?: DefaultIndicationColor.current,
                        RoundedCornerShape(localIndication?.cornerRadius ?: 1.unit)
                    )
                } else {
                    Modifier
                        .cursor(PointerIcon.Hand)
                        .clickable {
                            onSelectedChange(item)
                        }
                }

                // Padding comes after background and clickable, so the highlight and the click
                // area cover the padded space.
                val entityModifier: Modifier = selectedModifier
                    .padding(vertical = 0.5.unit, horizontal = 1.unit)
                    .heightIn(min = 3.unit)

                // Each row's delete runs inside changeDatabase. Selection is not changed here when
                // the deleted row is the current session.
                ChatHistoryEntry(
                    item,
                    entityModifier,
                    showActionsButton = false,
                    useContextMenu = true,
                    onDeleteRequest = changeDatabase {
                        delete(item)
                    },
                    onTitleChange = onTitleChange
                )
            }
        }
    }
}

/**
 * A single-line title with an ellipsis. A null title is shown as "Untitled".
 */
@Composable
private fun ChatTitle(
    title: String?,
    color: Color =  CrystalPalette.General.primaryText.current,
    modifier: Modifier = Modifier
) {
    Text(
        title ?: "Untitled",
        modifier = modifier,
        color = color,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
