/*
 * Shows a confirmation dialog for leaving the organization, with Leave and Cancel buttons. Leave
 * runs onPrimaryAction and then also onDismissAction, while Cancel runs only onDismissAction; both
 * convert the clicked EventGenerator to a FUS UI generator. The handlers are remembered, so they
 * keep their identity across recompositions while the callbacks stay unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.EventGenerator

@Composable
fun LeavingEnterpriseDialog(
  onPrimaryAction: () -> Unit,
  onDismissAction: (FusEnums.UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  Dialog(
    primaryButton = i18n.tr("Leave"),
    onPrimaryAction = remember(onPrimaryAction, onDismissAction) {
      { it: EventGenerator ->
        onPrimaryAction.invoke()
        // This runs after onPrimaryAction, so the dismiss callback gets the generator on both
        // paths, whether the user confirmed or cancelled.
        onDismissAction.invoke(it.toFusUIGenerator())
      }
    },
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = remember(onDismissAction) {
      { e: EventGenerator -> onDismissAction.invoke(e.toFusUIGenerator()) }
    }) {

    Text(i18n.tr("Are you sure you want to leave the organization?"))
  }
}
