package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.flow.StateFlow

/**
 * One dialog request; errorState may change while the dialog stays open.
 */
interface SshAuthenticationDialogData {
  /**
   * The id of the environment for which this call is being made
   */
  val environmentId: DevEnvironmentId

  /**
   * The body of the dialog
   */
  val body: String

  /**
   * The current error message of the dialog
   */
  val errorState: StateFlow<String>

  /**
   * Send a response to the dialog
   */
  fun sendAnswer(answer: String)

  /**
   * Suspends the caller until the dialog has been answered.
   */
  suspend fun awaitAnswered()
}
