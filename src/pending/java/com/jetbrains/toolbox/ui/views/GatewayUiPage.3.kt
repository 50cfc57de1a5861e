package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow

// Lays out the form action row: non-delimiter actions in a spaced row,
// followed by an optional cancel link.
@Composable
private fun GatewayUiFormActions(
  actions: List<ActionModel>,
  enabled: Boolean,
  modifier: Modifier = Modifier,
  onActionClick: (ActionModel) -> Unit,
  showInactiveCancel: Boolean = false,
  onCancel: (() -> Unit)? = null,
) {
  val normalizedActionModels = actions.filterNot { it.delimiter }
  // With no non-delimiter actions nothing is drawn, not even the cancel link, even when onCancel
  // is set.
  if (normalizedActionModels.isEmpty()) return

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(bottom = 1.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The caller's modifier applies to this inner row only; the outer row always fills the width.
    SpacedRow(spacing = 1.unit, modifier = modifier) {
      // A button is enabled only when both the form and its action are.
      normalizedActionModels.forEach { action ->
        GatewayUiFormActionButton(
          action = action,
          enabled = enabled && action.enabled,
          onClick = { onActionClick(action) },
        )
      }
    }
    // With showInactiveCancel and no onCancel, the link still shows but disabled, so the row
    // layout stays the same.
    if (onCancel != null || showInactiveCancel) {
      HSpacer(1.unit)
      Link(
        text = localI18n.current.tr("Cancel"),
        enabled = onCancel != null,
        onClick = onCancel,
      )
    }
  }
}
