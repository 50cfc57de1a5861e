/*
 * Shows whichever dialog the dialog manager currently requests, choosing a layout from the runtime
 * type of the view model. DialogHost collects the manager's dialogRequests as Compose state, so
 * each new request recomposes the host and replaces the shown dialog. Each branch wires the
 * dialog's buttons back to the model's answer callbacks, which is how the user's choice reaches
 * the code that asked. Kotlin's when takes the first matching branch, so a model matching several
 * listed types gets the earliest one. Authentication prompts pass through localizeSshPrompt, which
 * swaps known English SSH prompt phrases for translated ones.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localDialogManager
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.dialogs.AgentQuitWithConcurrentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AlertDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConcurrentAgentConnectionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ConfirmationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.GatewayErrorDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.InputDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAddFailureDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshAgentAdditionConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshEnvironmentAdditionDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.ToolInstallationMayFailDialogViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer
import org.tinylog.kotlin.Logger

@Composable
fun DialogHost(showLogsFiles: () -> Unit) {
  val i18n = localI18n.current
  // The initial value is null, so nothing is drawn until the first request is emitted.
  val viewModel by localDialogManager.current.dialogRequests.collectAsState(null)

  // This runs on every recomposition of the body, so one dialog can be logged more than once.
  Logger.info("Received dialog: ${viewModel?.let { it::class.java.name } ?: "null"}")
  when (val model = viewModel) {
    // With no request, nothing is rendered.
    null -> Unit
    is AuthenticationDialogViewModel -> {
      // Input requests, body and error are observed separately, so the open dialog updates in
      // place as the authentication exchange goes on, without a new dialog request.
      val inputRequestViewModel by model.inputRequests.collectAsState()
      Logger.info("Current input request: ${inputRequestViewModel?.let { it::class.java.name } ?: "null"}")
      val body by model.body.collectAsState()
      val error by model.error.collectAsState()
      // A null or empty body reaches the dialog as an empty string through localizeSshPrompt.
      AuthenticationDialog(
        title = i18n.tr("Authenticating to {{environment}}", "environment" to model.environmentId),
        body = localizeSshPrompt(body, i18n),
        primaryButton = i18n.tr("Send"),
        middleButton = i18n.tr("Skip"),
        dismissButton = i18n.tr("Cancel"),
        error = error,
        inputRequest = inputRequestViewModel
      )
    }

    is SshAddFailureDialogViewModel -> ErrorDialog(
      confirm = { model.answer() }
    ) {
      SpacedColumn(spacing = getUnit(0.75)) {
        Text(i18n.tr("Failed to add following SSH key to ssh-agent"), fontWeight = FontWeight.Bold)
        CodeBlock(model.keyPath)
        Link(
          text = i18n.tr("Check logs for more information about error"),
          onClick = showLogsFiles
        )
        Bulletpoints(
          arrayOf(
            i18n.tr("Check if you use proper ssh-agent for the connection"),
            i18n.tr("3rd party ssh-agents like 1Password might require manual key addition using proper application")
          )
        )
        Text(i18n.tr("Reason:"))
        // Every '@' is removed before display, so a reason containing "a@b" is shown as "ab".
        CodeBlock(model.reason.replace("@", ""))
      }
    }

    is SshAgentAdditionConfirmationViewModel -> ConfirmationDialog(
      answer = { model.answer(it) }
    ) {
      SecondaryText(i18n.tr("Do you want to add following key to the ssh-agent?"))
      VSpacer(getUnit(0.75))
      Text(model.keyPath, fontStyle = FontStyle.Italic)
      VSpacer(getUnit(0.75))
      SecondaryText(i18n.tr("Adding the key will reduce the amount of passphrase prompts"))
    }

    is SshFingerprintConfirmationViewModel -> ConfirmationDialog(
      answer = { model.answer(it) }
    ) {
      val fingerprint = model.fingerprint
      val host = model.host
      // The structured layout needs both values, and the raw prompt is shown if either is null.
      if (fingerprint != null && host != null) {
        SpacedColumn(getUnit(0.75)) {
          Text(i18n.tr("The authenticity of host"))
          CodeBlock(host)
          Text(i18n.tr("can't be established. The fingerprint is:"))
          CodeBlock(fingerprint)
          Text(i18n.tr("Are you sure you want to continue connecting?"))
        }
      } else {
        // Fallback when host or fingerprint is unavailable
        Text(model.prompt)
      }
    }

    is ToolInstallationMayFailDialogViewModel -> ConfirmationDialog(
      answer = { model.answer(it) }
    ) {
      Text(i18n.tr("Tool installation may fail. Do you want to proceed?"), fontWeight = FontWeight.Bold)
      VSpacer(getUnit(1.5))
      Text(model.reason)
    }

    is SshEnvironmentAdditionDialogViewModel -> ConfirmationDialog(
      yesButtonLabel = "Connect",
      noButtonLabel = "Cancel",
      answer = { model.answer(it) })
    {
      Text(i18n.tr("Confirm the SSH connection"), fontWeight = FontWeight.Bold)
      VSpacer(getUnit(1.5))
      SpacedColumn(getUnit(0.75)) {
        SecondaryText("Host: ${model.host}")
        model.user?.let {
          SecondaryText(i18n.tr("User: {{user}}", "user" to it))
        }
        model.port?.let {
          // The port is turned into a string because the placeholder values given to tr are
          // strings.
          SecondaryText(i18n.tr("Port: {{port}}", "port" to it.toString()))
        }
      }
    }

    is ConcurrentAgentConnectionDialogViewModel ->  ConfirmationDialog(
      yesButtonLabel = "Continue",
      noButtonLabel = "Cancel",
      answer = { model.answer(it) },
    ){
      Text(i18n.tr("You are already connected to {{address}} from another computer.", "address" to model.address))
      VSpacer(getUnit(1.5))
      SpacedColumn(getUnit(0.75)) {
        Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
        Text(i18n.tr("Unsaved work on the other machine may be lost."))
      }
    }

    is AgentQuitWithConcurrentConnectionDialogViewModel -> ConfirmationDialog(
      yesButtonLabel = "Continue",
      noButtonLabel = "Cancel",
      answer = { model.answer(it) },
    ){
      Text(i18n.tr("You are already connected to this environment from another computer. To connect to {{address}}, the existing agent process must quit, which will terminate your other connection.", "address" to model.address))
      VSpacer(getUnit(1.5))
      SpacedColumn(getUnit(0.75)) {
        Text(i18n.tr("Do you want to drop existing connection and continue connecting?"))
        Text(i18n.tr("Unsaved work on the other machine may be lost."))
      }
    }

    is NewParameterDialogViewModel -> NewParameterDialog(model)

    is ConfirmationDialogViewModel -> ConfirmationDialog(
      yesButtonLabel = localize(model.okButtonText, i18n),
      noButtonLabel = localize(model.cancelButtonText, i18n),
      answer = model.answer,
      titleContent = { Text(localize(model.title, i18n)) },
    ) {
      // The model's content is rendered as a description list under the title.
      DescriptionList(model.content)
    }

    is AlertDialogViewModel -> AlertDialog(
      model.alertLevel,
      model.providerName,
      model.title,
      model.content,
      model.okButtonText,
      model.answer
    )

    is InputDialogViewModel -> InputDialog(
      providerName = model.providerName,
      initialValue = model.initialValue,
      inputType = model.inputType,
      title = model.title,
      content = model.content,
      confirmButtonText = model.okButtonText,
      dismissButtonText = model.cancelButtonText,
      onDismissRequest = { model.answer(null) },
      onConfirmRequest = { model.answer(it) }
    )

    is GatewayErrorDialogViewModel -> {
      val i18n = localI18n.current
      ErrorDialog(
        confirm = { model.answer() },
        primaryButtonLabel = model.okButtonText
      ) {
        // The provider name and the error are rendered by ThrowableDialogContent as the dialog
        // body.
        ThrowableDialogContent(model.providerName, model.error)
      }
    }
  }
}

/**
 * Only the first branch whose phrase the prompt contains is applied, checked in the order
 * password, passphrase, bad passphrase. The replace call swaps every case-insensitive occurrence
 * of that phrase and keeps the rest of the prompt. For example, "user@host's password:" matches
 * the first branch and becomes "user@host's " + tr("Password") + ":", so the lowercase word takes
 * the casing of the translation.
 */
private fun localizeSshPrompt(
  prompt: String?,
  i18n: I18n
): String {
  return if (prompt.isNullOrEmpty()) {
    ""
  } else if (prompt.contains("Password", ignoreCase = true)) {
    prompt.replace("Password", i18n.tr("Password"), ignoreCase = true)
  } else if (prompt.contains("Enter passphrase for", ignoreCase = true)) {
    // trc gives translators a context note, because only the prefix is translated and the key path
    // that follows stays as sent.
    prompt.replace("Enter passphrase for",
      i18n.trc("Prompt prefix that appears before SSH key filename, followed by key path. Complete message example: 'Enter passphrase for /home/user/.ssh/id_rsa'", "Enter passphrase for"),
      ignoreCase = true
    )
  } else if (prompt.contains("Bad passphrase, try again for", ignoreCase = true)) {

    // Checked after "Password", so a prompt containing both phrases gets only the password
    // replacement.
    prompt.replace("Bad passphrase, try again for",
      i18n.trc("Error message prefix that appears when user enters wrong SSH key passphrase, followed by key path. Complete message example: 'Bad passphrase, try again for /home/user/.ssh/id_rsa'", "Bad passphrase, try again for"),
      ignoreCase = true
    )
  } else {
    // A prompt with none of the known phrases is shown unchanged.
    prompt
  }
}
