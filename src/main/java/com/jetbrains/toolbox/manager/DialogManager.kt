/*
 * Each dialog is one suspending call that resumes when the user is done: yes/no questions answer a
 * Boolean, the input dialog answers text or null, and alerts and failure reports return nothing.
 * The authentication dialog differs: it answers with a MultipleAnswerDialogHandle, and its caller
 * calls request once per needed answer and close when finished. AlertLevel, InputType and
 * AuthenticationDialogResult are the value types these calls take or give back.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows the program's modal dialogs, one at a time, and returns the user's answer.
 */
interface DialogManager {
  /**
   * Opens the dialog and returns at once; the handle asks for each answer and closes it.
   */
  suspend fun showAuthenticationDialog(
    devEnvironmentId: String,
    body: StateFlow<String>,
    error: StateFlow<String>,
  ): MultipleAnswerDialogHandle

  /**
   * The user and port are nullable, so the dialog can be shown with only the host known.
   */
  suspend fun showSshEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean

  suspend fun showNewParameterDialog(title: LocalizableString, providerName: String): Pair<String, String>?

  suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean

  suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean

  /**
   * Only the prompt is required; the host and the fingerprint may be null.
   */
  suspend fun showSshFingerprintConfirmationDialog(prompt: String, host: String?, fingerprint: String?): Boolean

  suspend fun showToolInstallationMayFailDialog(reason: String): Boolean

  suspend fun showSshAddFailureDialog(keyPath: String, reason: String)

  suspend fun showShouldQuitServerWithConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean

  /**
   * The provider name defaults to null, so callers not tied to a provider can leave it out.
   */
  suspend fun showAlertDialog(
    alertLevel: AlertLevel,
    title: LocalizableString,
    message: List<DescriptionTree>,
    okButtonText: LocalizableString,
    providerName: String? = null,
  )

  /**
   * Null when the user cancels.
   */
  suspend fun showInputDialog(
    title: LocalizableString,
    message: List<DescriptionTree>,
    inputType: InputType,
    initialValue: String?,
    okButtonText: LocalizableString,
    cancelButtonText: LocalizableString,
    providerName: String? = null,
  ): String?

  suspend fun showGatewayErrorDialog(providerName: String, devEnvironmentId: String?, okButtonText: LocalizableString, error: Throwable)

  suspend fun showConfirmationDialog(
    title: LocalizableString,
    message: List<DescriptionTree>,
    confirmButtonText: LocalizableString,
    cancelButtonText: LocalizableString,
    providerName: String? = null,
  ): Boolean
}

/**
 * The severity that showAlertDialog shows.
 */
enum class AlertLevel { INFO, WARNING, ERROR }

/**
 * The kind of value showInputDialog asks for.
 */
enum class InputType { GENERAL, INTEGER, FLOAT, PASSWORD }

/**
 * An open dialog that asks for several answers in turn.
 */
interface MultipleAnswerDialogHandle {
  /**
   * Suspends until the user acts in the open dialog; called again for each further answer.
   */
  suspend fun request(): AuthenticationDialogResult

  fun close()
}

/**
 * One request's outcome: entered text, Cancel or Skip; being sealed, a when over it needs no else
 * branch.
 */
sealed interface AuthenticationDialogResult {
  data class Answer(val answer: String) : AuthenticationDialogResult
  data object Cancel : AuthenticationDialogResult
  data object Skip : AuthenticationDialogResult
}
