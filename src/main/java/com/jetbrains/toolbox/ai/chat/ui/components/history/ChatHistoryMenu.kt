/*
 * Builds the Rename/Delete action menu for a chat-history entry, and a variant that opens it at
 * the cursor. ChatHistoryMenu passes a fixed item list and the caller's expandedState to Menu.
 * ChatHistoryContextMenu puts that same menu inside a CursorDropdownMenu whose visibility reads
 * the same MutableState, so one state drives both layers.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.rememberDefaultIndication

/**
 * The default expandedState is remembered at each call site, so the menu starts closed. A null
 * anchor becomes an empty composable before it reaches Menu.
 */
@Composable
fun ChatHistoryMenu(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onRenameRequest: () -> Unit,
  onDeleteRequest: () -> Unit,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
  anchor: @Composable (() -> Unit)? = {
    MoreIcon(
      tooltip = "Chat actions"
    )
  },
) {
  Menu(
    items =
      listOf(
        MenuItem("Rename", onClick = onRenameRequest),
        MenuSeparator(),
        MenuItem("Delete", unsafe = true, onClick = onDeleteRequest),
      ),
    modifier = modifier,
    enabled = enabled,
    expandedState = expandedState,
    anchorIndication = rememberDefaultIndication(0.5.unit),
    anchor = anchor ?: {},
  )
}

@Composable
fun ChatHistoryContextMenu(
  expandedState: MutableState<Boolean>,
  modifier: Modifier = Modifier,
  onDismissRequest: () -> Unit,
  onRenameRequest: () -> Unit,
  onDeleteRequest: () -> Unit,
) {
  CursorDropdownMenu(
    expanded = expandedState.value,
    onDismissRequest = onDismissRequest,
  ) {
    // The empty anchor means no icon is drawn inside the cursor popup.
    ChatHistoryMenu(
      modifier = modifier,
      onRenameRequest = onRenameRequest,
      onDeleteRequest = onDeleteRequest,
      expandedState = expandedState,
      anchor = {},
    )
  }
}
