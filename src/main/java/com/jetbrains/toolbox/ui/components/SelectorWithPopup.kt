/*
 * Renders a clickable anchor that asks the modal dialog manager to show a list popup of the given
 * items just below it. Every layout pass records the anchor's window position in dp, so a click
 * opens the popup at the anchor's latest position. expandedState is shared with the caller: the
 * popup's callbacks set it to true once shown and false on dismiss. While it is true the anchor's
 * click is disabled, so a second popup cannot be opened on top. A chosen item's value goes
 * straight from the popup to onSelectedChange.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import com.jetbrains.toolbox.ui.window.showListPopup

import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * If the caller does not pass expandedState, a locally remembered one is used and the caller
 * cannot observe the popup's open state.
 */
@Composable
fun <T> SelectorWithPopup(
  items: List<ISelectItem<T>>,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
  anchorIndication: Indication? = null,
  maxHeight: Dp = Dp.Unspecified,
  onSelectedChange: (T) -> Unit,
  anchor: @Composable () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Holds the last computed bottom-left corner of the anchor in dp; it is state so it survives
  // recomposition between layout and click.
  var popupInnerPosition by remember { mutableStateOf(DpOffset(0.dp, 0.dp)) }
  val density = LocalDensity.current
  val modalDialogManager = LocalModalDialogManager.current
  val menuStyle = LocalMenuStyle.current
  val popupBackground = menuStyle.backgroundColor.current
  val popupBorder = menuStyle.borderColor.current
  val shape = RoundedCornerShape(menuStyle.cornerRadius)
  // Swallows Enter key presses so they don't reach the anchor
  val resultModifier = modifier.onPreviewKeyEvent {
    // Returning true consumes the event, so only Enter key-down is blocked and every other key
    // still reaches the anchor.
    it.type == KeyEventType.KeyDown && it.key.nativeKeyCode == Key.Enter.nativeKeyCode
  }
  Box(
    modifier = resultModifier
      .clickable(
        interactionSource = interactionSource,
        indication = anchorIndication,
        enabled = enabled && !expandedState.value,
        role = Role.Button
      ) {
        // Border, background and shape come from the menu style read during composition, so a
        // theme change takes effect on the next click.
        modalDialogManager.showListPopup(
          items = items,
          modifier = Modifier
            .border(1.dp, popupBorder, shape)
            .background(popupBackground, shape),
          position = popupInnerPosition,
          maxHeight = maxHeight,
          onDismissRequest = {
            expandedState.value = false
          },
          onDidShow = { expandedState.value = true },
          onItemClicked = onSelectedChange
        )
      }
      .onGloballyPositioned { coordinates ->
        // The popup opens at the bottom-left corner of the anchor
        val position = coordinates.positionInWindow() + Offset(0f, coordinates.size.height.toFloat())
        // Window pixels become dp here; for example, position (100, 40) plus a 30 px height at
        // density 2 gives DpOffset(50.dp, 35.dp).
        popupInnerPosition = with(density) {
          DpOffset(position.x.toDp(), position.y.toDp())
        }
      }.cursor(PointerIcon.Hand, enabled),
    contentAlignment = Alignment.Center
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Disabled anchors draw at half alpha; the anchor content inherits this through
      // LocalContentAlpha instead of taking a parameter.
      val contentAlpha = if (enabled) LocalContentAlpha.current else 0.5f
      CompositionLocalProvider(LocalContentAlpha provides contentAlpha) {
        anchor()
      }
    }
  }

}
