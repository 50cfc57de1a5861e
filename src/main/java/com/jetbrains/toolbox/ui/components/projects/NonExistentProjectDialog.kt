/*
 * Shows a red-bordered dialog saying a project's path no longer exists, with a primary action that
 * hides the project and a cancel action. Nothing is drawn while the state is null, and both
 * actions finish by calling dismiss.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NonExistentProjectDialog(
  state: NonExistentProjectDialogState?,
  markHidden: (ProjectId, Boolean) -> Unit,
  dismiss: () -> Unit,
) {
  if (state == null) return

  val i18n = localI18n.current
  val removeFromListLabel = i18n.tr("Remove from list")
  val cancelLabel = i18n.tr("Cancel")

  // Keyed on all captured values, so a new state or new callbacks rebuild the handler instead of
  // hiding a stale project id.
  val handleRemoveFromList = remember(markHidden, state, dismiss) {
    { _: EventGenerator ->
      markHidden(state.projectId, true)
      // Runs after markHidden, so the project is already marked hidden when the dialog closes.
      dismiss()
    }
  }

  val handleCancel = remember(dismiss) {
    { _: EventGenerator ->
      dismiss()
    }
  }
  Dialog(
    primaryButton = removeFromListLabel,
    onPrimaryAction = handleRemoveFromList,
    modifier = Modifier.border(1.5.dp, CrystalPalette.Statuses.red.current, DialogShape()),
    dismissButton = cancelLabel,
    onDismissAction = handleCancel,
    titleContent = {
      Text(i18n.tr("Project path does not exist"))
    },
    content = {
      Text(i18n.tr("The path {{path}} does not exist.\nIf it is on a removable or network drive, please ensure the drive is connected.", "path" to state.path))
    }
  )
}
