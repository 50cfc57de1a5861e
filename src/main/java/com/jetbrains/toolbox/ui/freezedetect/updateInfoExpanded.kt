/*
 * Copies the Compose info-expanded flag into the freeze-report dialog properties, writing it
 * inside a change transaction.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import fleet.kernel.change
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun updateInfoExpanded(
  rhizomeContext: CoroutineContext,
  dialogProperties: FreezeReportDialogProperties,
  infoExpandedState: MutableState<Boolean>,
) {
  // The transaction runs in the supplied rhizomeContext, not in the caller's coroutine context.
  withContext(rhizomeContext) {
    // The current expanded value is read inside the change block, after the context switch.
    change { dialogProperties.updateInfoExpanded(infoExpandedState.value) }
  }
}
