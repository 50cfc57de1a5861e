package com.jetbrains.toolbox.gateway.ssh

import kotlinx.coroutines.flow.Flow

/**
 * Each item emitted by the flow is a separate dialog to show.
 */
interface SshUiHandler {
  /**
   * Showing a dialog for which the caller wants information from the user, the
   * given Flow emits an object for each time the dialog is required to be
   * shown
   */
  fun showDialog(items: Flow<SshAuthenticationDialogData>)
}
