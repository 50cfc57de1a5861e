/*
 * Renders a view's title header: an optional back link above a row with an optional icon and the
 * title, shown either as plain text or as an inline-editable field. The variant is chosen by
 * whether the ViewTitle supplies onTitleChange. The editable variant keeps its own edit state and
 * shows a rename button on hover. It commits on Enter or focus loss, reverts on Escape or when the
 * input is empty, and reports only changed, non-empty titles. Both variants add an actions menu
 * when additionalActions is non-empty, and ViewHeader also pushes the title's navigationTitle to
 * the current navigator.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.asMenuItem
import com.jetbrains.toolbox.viewmodel.ActionModel

import kotlinx.coroutines.delay

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

private val DefaultViewHeaderPadding = PaddingValues(1.unit)
private val DefaultViewHeaderInnerColumnPadding = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit)

/**
 * To show and allow changes of a view title
 *
 * @param viewTitle the view title
 * @param modifier the parent modifier
 * @param innerColumnModifier the inner column modifier wrapping inner ViewHeader content
 * @param padding paddings for the view header
 * @param innerColumnPadding paddings for the inner column modifier of the ViewHeader
 */
@Composable
fun ViewHeader(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    innerColumnModifier: Modifier = Modifier,
    padding: PaddingValues = DefaultViewHeaderPadding,
    innerColumnPadding: PaddingValues = DefaultViewHeaderInnerColumnPadding,
    backLink: (@Composable () -> Unit)? = {},
) {
    // The localizer is read once here and used to turn viewTitle.title into the displayed string.
    val i18n = localI18n.current
    Box(modifier = modifier.padding(padding)) {
        VerticalZebra(1.unit, innerColumnModifier.padding(innerColumnPadding)) {

            // backLink defaults to an empty lambda, so this Box is still emitted unless the caller
            // passes null explicitly; the half-unit negative offset shifts the link left.
            backLink?.let {
                Box(Modifier.offset((-0.5).unit)) {
                    backLink()
                }
            }

            // Both title variants inherit h2 through LocalTextStyle; the editable field reads
            // LocalTextStyle.current for its own text style.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.h2
            ) {
                // The localized string is recomputed on each recomposition and is the baseline
                // that edits are compared against and reset to.
                val origin = viewTitle.title.localize(i18n)

                HorizontalZebra(1.unit, Modifier.fillMaxWidth()) {
                    // all contents are aligned by baseline
                    viewTitle.icon?.let { icon ->
                        alignedByBaseline {
                            icon(Modifier.size(2.unit))
                        }
                    }

                    // A present onTitleChange selects the editable variant; otherwise the
                    // read-only one is used with a baseline-aligned modifier.
                    viewTitle.onTitleChange?.let { onTitleChange ->
                        alignedByBaseline {
                            EditableViewHeaderContent(
                                origin,
                                viewTitle.breakable,
                                additionalActions = viewTitle.additionalActions
                                ,onChange = onTitleChange)
                        }
                    } ?: run {
                        ReadOnlyViewHeaderContent(
                            origin,
                            viewTitle.breakable,
                            Modifier.alignByBaseline(),
                            viewTitle.additionalActions
                        )
                    }
                }
            }
        }
    }

    // Called outside the layout so the navigator title is updated whichever variant is shown.
    ScreenTitleEffect(viewTitle)
}

@Composable
private fun EditableViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
    onChange: (String) -> Unit
) {
    // Used by the LaunchedEffect at the end to move focus into the field once edit mode starts.
    val textFieldFocusRequester = remember { FocusRequester() }
    val isEditMode = remember { mutableStateOf(false) }
    // Seeded from text with no key, so a later change to text does not replace an edit in
    // progress; it is reseeded below when text changes while not editing. Empty and Escape resets
    // do read the current text.
    val editableValue = remember { mutableStateOf(TextFieldValue(text)) }
    // Keyed on text, so a new title from outside reaches the field only when the user is not
    // editing; after a commit, the caller's new title reseeds the field here.
    LaunchedEffect(text) {
        if (!isEditMode.value) editableValue.value = TextFieldValue(text)
    }
    // When not editing, the field shows the breakable() form of the current edit text, remembered
    // per text; during editing the raw editableValue is shown so the inserted breaks are never
    // edited or committed.
    val value = if (breakable) {
        remember(editableValue.value.text) { TextFieldValue(editableValue.value.text.breakable()) }
    } else {
        editableValue.value
    }
    // Toggled by hover on the whole header and drives the fade of the rename button.
    val isEditButtonVisible = remember { mutableStateOf(false) }
    // Shared with ItemMenu, which reads and writes it to open and close the menu.
    val additionalContextActionExpanded = remember { mutableStateOf(false) }
    // The content color with the current alpha applied, reused for the text, the cursor and the
    // rename icon tint.
    val textColor = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    val i18n = localI18n.current

    Box(Modifier.fillMaxWidth().hoverable({ isEditButtonVisible.value = true }) {
        isEditButtonVisible.value = false
    }) {
        HorizontalZebra(1.unit, modifier) {
            BasicTextField(
                value = if (isEditMode.value) editableValue.value else value,
                onValueChange = { editableValue.value = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(textFieldFocusRequester)
                    .onFocusChanged { focusState ->
                        if (isEditMode.value && !focusState.isFocused) {
                            // Focus loss while editing acts like Enter. With text "Foo": an empty
                            // field resets to "Foo" without a callback, "Bar" calls
                            // onChange("Bar"), and an unchanged "Foo" does nothing.
                            isEditMode.value = false
                            if (editableValue.value.text.isEmpty()) {
                                editableValue.value = TextFieldValue(text)
                            } else if (editableValue.value.text != text) {
                                onChange(editableValue.value.text)
                            }
                        }
                    }.onPreviewKeyEvent { event ->
                        // Enter commits the edit, Escape restores the original title
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown is handled, so key-up events pass through. Returning true
                        // consumes Enter and Escape before the field sees them, so no newline is
                        // inserted.
                        when (event.key) {
                            Key.Enter -> {
                                // Edit mode is cleared first, so when the now-disabled field loses
                                // focus, the focus handler sees isEditMode false and does not
                                // commit a second time.
                                isEditMode.value = false
                                if (editableValue.value.text.isEmpty()) {
                                    editableValue.value = TextFieldValue(text)
                                } else if (editableValue.value.text != text) {
                                    onChange(editableValue.value.text)
                                }
                                true
                            }
                            Key.Escape -> {
                                isEditMode.value = false
                                // Escape discards the edit by reseeding from the current title,
                                // even if the text is non-empty and different.
                                editableValue.value = TextFieldValue(text)
                                true
                            }
                            else -> false
                        }
                    }
                    .testTag("EditableViewTitle"),
                enabled = isEditMode.value,
                textStyle = LocalTextStyle.current.copy(color = textColor),
                cursorBrush = SolidColor(textColor)
            )
            alignedByBaseline {
                // A fixed 3-unit Box keeps the row width stable while the button fades in and out.
                Box(Modifier.size(3.unit)) {
                    FastFadeInOut(visible = isEditButtonVisible.value) {
                        TooltipArea(i18n.tr("Rename")) {
                            // Clicking enables the field and selects the whole text, so typing
                            // replaces the title.
                            IconButton(
                                GenericImageKeys.rename,
                                modifier = Modifier.testTag("ViewTitleEditButton"),
                                size = 3.unit,
                                iconSize = 2.unit,
                                tint = textColor,
                                onClick = {
                                    isEditMode.value = true
                                    // select the whole text when entering edit mode
                                    editableValue.value = editableValue.value.copy(selection = TextRange(0, editableValue.value.text.length))
                                }
                            )
                        }
                    }
                }
            }
            // The menu is composed only when there is at least one action; otherwise no slot is
            // reserved.
            if (additionalActions.isNotEmpty()) {
                alignedByBaseline {
                    Box(Modifier.size(3.unit)) {
                        ItemMenu(
                            i18n.tr("Environment actions"),
                            additionalActions.map { it.asMenuItem(i18n = i18n) },
                            expanded = additionalContextActionExpanded,
                        )
                    }
                }
            }
        }
    }
    // Focus is requested 150 ms after edit mode turns on. If edit mode ends sooner, the key change
    // cancels this effect during the delay and no focus request is made.
    LaunchedEffect(isEditMode.value) {
        if (isEditMode.value) {
            delay(150)
            textFieldFocusRequester.requestFocus()
        }
    }
}

/**
 * Shows the title as plain text, optionally with breakable() applied, and places the actions menu
 * at the row's end.
 */
@Composable
private fun ReadOnlyViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
) {
    val i18n = localI18n.current
    val additionalContextActionExpanded = remember { mutableStateOf(false) }
    Row(
        modifier
        , horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Recomputed only when the text or the breakable flag changes.
        val value = remember(text, breakable) { if(breakable) text.breakable() else text }

        // With Color.Unspecified, Material Text takes its color from the h2 style provided above,
        // or falls back to the content color with alpha.
        Text(
            value,
            Modifier.alignByBaseline().testTag("ViewTitle"),
            color = Color.Unspecified
        )
        // The weighted spacer takes the remaining width and pushes the actions menu to the right
        // edge.
        Spacer(Modifier.weight(1f))
        if (additionalActions.isNotEmpty()) {
            alignedByBaseline {
                Box(Modifier.size(3.unit)) {
                    ItemMenu(
                        i18n.tr("Environment actions"),
                        additionalActions.map { it.asMenuItem(i18n = i18n) },
                        expanded = additionalContextActionExpanded,
                    )
                }
            }
        }
    }
}

/**
 * Keyed on viewTitle, so the navigator title is set again only when a ViewTitle that is not equal
 * to the previous one is passed.
 */
@Composable
fun ScreenTitleEffect(viewTitle: ViewTitle) {
    val navigator = localNavigator.current
    LaunchedEffect(viewTitle) { navigator.setCurrentScreenTitle(viewTitle.navigationTitle) }
}
