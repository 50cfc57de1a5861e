package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.desktop.compose.getUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
private fun CollapsibleColumnScope.loggerLevelsEditorContent(currentText: MutableState<String>, cs: CoroutineScope, systemApi: DaemonSystemApi, parsedLevels: Map<String, LogLevel>, canApply: Boolean, isValidFormat: Boolean, isLoading: MutableState<Boolean>, statusMessage: MutableState<String>, loadedText: MutableState<String>): Unit {
  SpacedColumn(spacing = getUnit(1)) {
    loggerLevelsEditorBody(currentText, cs, systemApi, parsedLevels, canApply, isValidFormat, isLoading, statusMessage, loadedText, this)
  }
}

private fun formatLoggerLevelsEntry(entry: Map.Entry<String, LogLevel>): CharSequence {
  // Each entry becomes one line with a trailing newline. For example, key "a.b" gives "a.b=" plus
  // the level's value plus "\n".
  return entry.key + "=" + entry.value.value + "\n"
}

@Composable
private fun CollapsibleColumnScope.authNSectionContent(cs: CoroutineScope, authNApi: DaemonAuthNApi, selectedOrgWorkspace: MutableState<OrgWorkspace>): Unit {
  Account(cs, authNApi)
  VSpacer(getUnit(1))
  // Workspaces and AudienceToken share selectedOrgWorkspace, so the workspace chosen here is the
  // one AudienceToken receives.
  Workspaces(cs, authNApi, selectedOrgWorkspace)
  VSpacer(getUnit(1))
  AudienceToken(cs, authNApi, selectedOrgWorkspace)
}

@Composable
private fun ColumnScope.accountContent(cs: CoroutineScope, authNApi: DaemonAuthNApi, statusMessageState: MutableState<String>, accountState: MutableState<AuthNAccount>, loginJobState: MutableState<Job>): Unit {
  Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    alignedByBaseline {
      Button(onClick = {
        accountLoadSession(cs, statusMessageState, authNApi, accountState)
      }) {
        Text("Load Session")
      }
      HSpacer(getUnit(1))
      // Login and Force Login differ only in the final Boolean passed to accountLogin.
      Button(onClick = {
        accountLogin(cs, statusMessageState, authNApi, accountState, loginJobState, false)
      }, emphasize = true) {
        Text("Login")
      }
      HSpacer(getUnit(1))
      Button(onClick = {
        accountLogin(cs, statusMessageState, authNApi, accountState, loginJobState, true)
      }) {
        Text("Force Login")
      }
      HSpacer(getUnit(1))
      // Computed once per composition and only changes the button's accent. The button stays
      // clickable, so the click handler reads the job again.
      val enabled = currentLoginJob(loginJobState) != null
      Button(onClick = {
        val job = currentLoginJob(loginJobState)
        if (job != null) {
          job.cancel()
        }
      }, accent = enabled) {
        Text("Cancel Login")
      }
      HSpacer(getUnit(1))
      Button(onClick = {
        accountLogout(cs, statusMessageState, authNApi, accountState)
      }) {
        Text("Logout")
      }
      val it = currentStatusMessage(statusMessageState)
      // The spacer is added only with the message, so no gap is left when there is none.
      if (it != null) {
        HSpacer(getUnit(1))
        Text(it)
      }
    }
  }
  val account = currentAccount(accountState)
  Text("User ID: " + (account?.id ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Name: " + (account?.name ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Email: " + (account?.email ?: "N/A"), fontFamily = FontFamily.Monospace)
  // A null account or a null list shows "N/A". An empty list shows nothing after the label.
  Text("Linked Emails: " + (account?.linkedEmails?.joinToString(", ") ?: "N/A"), fontFamily = FontFamily.Monospace)
  // Limited to one line with an ellipsis so a long value cannot push the layout taller.
  Text("Picture: " + (account?.picture ?: "N/A"), fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
