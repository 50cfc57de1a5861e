/*
 * Launches a coroutine that, in one change block, creates a basic kitchen sink tab named
 * "Workspaces" with zero padding.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.layout.PaddingValues
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.registerKitchenSinkTab(): Job = launch {
  change {
    KitchenSinkTabEntity.create(
      name = "Workspaces",
      content = WorkspacesContentEntity.getOrCreate(),
      type = KitchenSinkTabEntity.Type.Basic(paddingValues = PaddingValues())
    )
  }
}
