/*
 * Copies the Compose attach-diagnostics flag into the freeze-report dialog properties, writing it
 * inside a change transaction.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import fleet.kernel.change
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun updateAttachDiagnostics(
  rhizomeContext: CoroutineContext,
  dialogProperties: FreezeReportDialogProperties,
  attachDiagnosticsState: MutableState<Boolean>,
) {
  // The switch to rhizomeContext makes the change transaction run there rather than in the
  // caller's context.
  withContext(rhizomeContext) {
    // The state's value is read when the transaction body runs, not when the function is called.
    change { dialogProperties.updateAttachDiagnostics(attachDiagnosticsState.value) }
  }
}
