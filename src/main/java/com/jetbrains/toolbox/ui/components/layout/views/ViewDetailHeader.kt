/*
 * Renders the header of a detail view from a ViewTitle: a back link (shown only outside wide
 * mode), an optional icon, the title, and a menu of extra actions. ViewDetailHeader shows the
 * inline-editable title when the title has a change handler, and the read-only title otherwise.
 * The editable variant keeps its edit state locally. Hovering reveals a rename button, which turns
 * on edit mode and selects all the text, and an effect then focuses the field. Enter or focus loss
 * commits the edit, and Escape reverts it. ViewTitleEffect, called separately, pushes the title to
 * the navigator.
 */
package com.jetbrains.toolbox.ui.components.layout.views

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.breakable as breakableText
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.asMenuItem
import com.jetbrains.toolbox.viewmodel.ActionModel

import kotlinx.coroutines.delay

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * One unit of padding on all sides around the whole header; the inner column adds its own padding
 * on top of this.
 */
private val DefaultViewHeaderPadding = PaddingValues(getUnit(1))
private val DefaultViewHeaderInnerColumnPadding = PaddingValues(horizontal = getUnit(1.5), vertical = getUnit(1))

/**
 * A standardized header for view detail.
 *
 * Shows the localized title of [viewTitle], its icon if any, and a menu of its additional actions.
 * The title is editable when [viewTitle] has a title change handler.
 * The [backLink] is shown above the title only if it is provided and the screen is not wide.
 */
@Composable
public fun ViewDetailHeader(
  viewTitle: ViewTitle,
  modifier: Modifier = Modifier,
  innerColumnModifier: Modifier = Modifier,
  padding: PaddingValues = DefaultViewHeaderPadding,
  innerColumnPadding: PaddingValues = DefaultViewHeaderInnerColumnPadding,
  backLink: @Composable() (() -> Unit)? = { NavigateBackLink() },
) {
  val i18n = LocalI18n.current
  val isWideMode = LocalWideMode.current
  Box(modifier.padding(padding)) {
    SpacedColumn(
      getUnit(1),
      innerColumnModifier.padding(innerColumnPadding)
    ) {
      // Passing null omits the back link; the default is the link back to the previous screen,
      // which also binds Escape.
      if (backLink != null && !isWideMode) {
        Box(Modifier.offset(x = getUnit(-0.5))) {
          backLink()
        }
      }

      // Both Text and BasicTextField read LocalTextStyle, so providing h2 here styles the title
      // the same way in both the read-only and the editable variant.
      CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h2) {
        val headerText = localize(viewTitle.title, i18n)
        SpacedRow(
          getUnit(1),
          Modifier.fillMaxWidth()
        ) {
          //icon if any
          viewTitle.icon?.let { icon ->
            alignedByBaseline {
              icon(Modifier.size(getUnit(2)))
            }
          }

          // When onTitleChange is null, the let yields null and the elvis renders the read-only
          // variant instead.
          viewTitle.onTitleChange?.let { onTitleChange ->
            alignedByBaseline() {
              EditableViewHeaderContent(
                headerText,
                breakable = viewTitle.breakable,
                additionalActions = viewTitle.additionalActions,
                onChange = onTitleChange
              )
            }
          }
          ?: ReadOnlyViewHeaderContent(
            headerText,
            breakable = viewTitle.breakable,
            Modifier.alignByBaseline(),
            viewTitle.additionalActions,
          )
        }
      }
    }
  }
}

@Composable
private fun EditableViewHeaderContent(
  text: String,
  breakable: Boolean,
  modifier: Modifier = Modifier,
  additionalActions: List<ActionModel> = emptyList(),
  onChange: (String) -> Unit,
) {
  // Lets the effect at the end of this function move focus into the field once edit mode turns on.
  val textFieldFocusRequester = remember { FocusRequester() }

  var isEditMode by remember { mutableStateOf(false) }
  // The text is seeded only once. A later change to text does not replace it, but the revert paths
  // below reset it to the current text.
  val editableValue = remember { mutableStateOf(TextFieldValue(text)) }
  // The breakable form is used only for display and is recomputed when the edited text changes. In
  // edit mode the field shows the raw text, so edits never contain the display transformation.
  val readOnlyValue = if(breakable) remember(editableValue.value.text) { TextFieldValue(editableValue.value.text.breakableText()) }
    else editableValue.value
  var isEditButtonVisible by remember { mutableStateOf(false) }
  val contextMenuExpanded = remember { mutableStateOf(false) }
  // Merges the content color with the current content alpha; used for the text, the cursor and the
  // rename icon so they match.
  val textColor = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
  val i18n = LocalI18n.current
  Box(
    Modifier
      .fillMaxWidth()
      .hoverable(
        onEnter = { isEditButtonVisible = true },
        onExit = { isEditButtonVisible = false }
      )
  ) {
    SpacedRow(
      getUnit(1),
      modifier
    ) {
      // Disabled outside edit mode, so the field behaves as a plain label until the rename button
      // is clicked.
      BasicTextField(
        value = if (isEditMode) editableValue.value else readOnlyValue,
        onValueChange = { editableValue.value = it },
        modifier = Modifier
          .weight(1f)
          .focusRequester(textFieldFocusRequester)
          .onFocusChanged { focusState ->
            if (isEditMode && !focusState.isFocused) {
              // Losing focus commits the edit. An empty result restores the original text, and
              // unchanged text skips onChange. For example, clearing "Dev" and clicking away shows
              // "Dev" again and makes no callback.
              isEditMode = false
              if (editableValue.value.text.isEmpty()) {
                editableValue.value = TextFieldValue(text)
              } else if (editableValue.value.text != text) {
                onChange(editableValue.value.text)
              }
            }
          }
          // Enter commits the edit, Escape discards it
          .onPreviewKeyEvent { event ->
            if (!isEditMode || event.type != KeyEventType.KeyDown) {
              // Key-up events and every key outside edit mode pass through untouched.
              false
            } else when (event.key) {
              Key.Enter -> {
                // Edit mode is cleared before committing. The focus-change callback that follows
                // then sees edit mode off and does not call onChange a second time.
                isEditMode = false
                if (editableValue.value.text.isEmpty()) {
                  editableValue.value = TextFieldValue(text)
                } else if (editableValue.value.text != text) {
                  onChange(editableValue.value.text)
                }
                // Consuming Enter keeps the multi-line field from inserting a newline into the
                // title.
                true
              }
              Key.Escape -> {
                isEditMode = false
                // Discards the edit by restoring the current text without calling onChange.
                editableValue.value = TextFieldValue(text)
                true
              }
              else -> false
            }
          }
          .testTag("EditableViewTitle"),
        enabled = isEditMode,
        textStyle = LocalTextStyle.current.copy(color = textColor),
        cursorBrush = SolidColor(textColor),
      )

      alignedByBaseline {
        // The slot keeps a fixed three-unit size, so the row does not shift when the button fades
        // in or out on hover.
        Box(Modifier.size(getUnit(3))) {
          FastFadeInOut(isEditButtonVisible) {
            TooltipArea(text = i18n.tr("Rename")) {
              IconButton(
                GenericImageKeys.rename,
                modifier = Modifier.testTag("ViewTitleEditButton"),
                size = getUnit(3),
                iconSize = getUnit(2),
                tint = textColor,
                onClick = {
                  isEditMode = true
                  editableValue.value =
                    editableValue.value.copy(selection = TextRange(0, editableValue.value.text.length))
                }
              )
            }
          }
        }
      }

      // The menu appears only when there are actions, so an empty list leaves no placeholder slot.
      if(additionalActions.isNotEmpty()) {
        alignedByBaseline {
          Box(Modifier.size(getUnit(3))) {
            ItemMenu(
              i18n.tr("Environment actions"),
              additionalActions.map { action -> action.asMenuItem(i18n) },
              expanded = contextMenuExpanded
            )
          }
        }
      }
    }
  }

  // Keyed on isEditMode, so the effect restarts on every toggle and is cancelled if edit mode ends
  // before the delay finishes.
  LaunchedEffect(isEditMode) {
    if (isEditMode) {
      // focus the text field shortly after entering edit mode
      delay(150)
      textFieldFocusRequester.requestFocus()
    }
  }
}

@Composable
private fun ReadOnlyViewHeaderContent(
  text: String,
  breakable: Boolean,
  modifier: Modifier = Modifier,
  additionalActions: List<ActionModel> = emptyList(),
) {
  val i18n = LocalI18n.current
  val contextMenuExpanded = remember { mutableStateOf(false) }
  Row(verticalAlignment = Alignment.Top) {
    // Recomputed only when the text or the breakable flag changes.
    val textState = remember(text, breakable) { if (breakable) text.breakableText() else text }
    Text(
      textState,
      color = Color.Unspecified,
      modifier = modifier
        .alignByBaseline()
        .testTag("ViewTitle")
    )
    // Takes up the free width so that the actions menu sits at the right edge.
    Spacer(Modifier.weight(1f))

    if(additionalActions.isNotEmpty()) {
      alignedByBaseline {
        Box(Modifier.size(getUnit(3))) {
          ItemMenu(
            i18n.tr("Environment actions"),
            additionalActions.map { action -> action.asMenuItem(i18n) },
            expanded = contextMenuExpanded
          )
        }
      }
    }
  }
}

/**
 * Sets the screen title from [viewTitle]'s title and navigation title.
 */
@Composable
public fun ViewTitleEffect(viewTitle: ViewTitle) {
  val navigator = LocalNavigator.current
  // Re-runs only when viewTitle changes, so recomposing with the same title does not set the
  // screen title again.
  LaunchedEffect(viewTitle) {
    navigator.setScreenTitle(viewTitle.title, viewTitle.navigationTitle)
  }
}
