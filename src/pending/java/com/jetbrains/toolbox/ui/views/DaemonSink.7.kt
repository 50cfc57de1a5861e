package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import com.jetbrains.app.desktop.compose.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.HSpacer

// Requests a token for the entered audience and scope: a global token when no
// organization workspace is selected, otherwise one bound to that workspace.
private fun requestToken(
  cs: CoroutineScope,
  selectedOrgWorkspace: MutableState<OrgWorkspace?>,
  tokenOutput: MutableState<String?>,
  authNApi: DaemonAuthNApi,
  audience: MutableState<TextFieldValue>,
  scope: MutableState<TextFieldValue>,
) {
  // The selection is read once, before launching, so the request uses the workspace chosen at
  // click time even if the selection changes while it runs.
  val orgWorkspace: OrgWorkspace? = selectedOrgWorkspace.value
  tokenOutput.value = if (orgWorkspace == null) {
    "Requesting global token..."
  } else {
    "Requesting token..."
  }
  cs.launch {
    try {
      val resp: AuthNTokenResponse? = if (orgWorkspace == null) {
        val req: AuthNGlobalTokenRequest = AuthNGlobalTokenRequest {
          setAudience(audience.value.text)
          // A blank scope is sent as no scope at all
          setScope(scope.value.text.takeIf { !it.isBlank() }?.split(" "))
        }
        authNApi.globalToken(req)
      } else {
        val req: AuthNTokenRequest = AuthNTokenRequest {
          setOrganizationId(orgWorkspace.organizationId)
          setWorkspaceId(orgWorkspace.workspaceId)
          setAudience(audience.value.text)
          setScope(scope.value.text.takeIf { !it.isBlank() }?.split(" "))
        }
        authNApi.token(req)
      }
      // A null response is shown as text rather than left blank.
      tokenOutput.value = resp?.accessToken ?: "No token returned (not authenticated?)"
    } catch (t: Throwable) {
      // Any failure is shown in place of the token.
      tokenOutput.value = t.toString()
    }
  }
}

@Composable
private fun checkDaemonStatusContent(
  cs: CoroutineScope,
  systemApi: DaemonSystemApi,
  statusState: MutableState<StatusResponse?>,
  checkStatusMessage: MutableState<String?>,
) {
  Button(
    onClick = {
      checkStatusMessage.value = "Checking..."
      cs.launch {
        checkDaemonStatusRequest(checkStatusMessage = checkStatusMessage, statusState = statusState, systemApi = systemApi)
      }
    },
    enabled = checkStatusMessage.value != "Checking...",
    focusable = true,
  ) {
    Text("Check status")
  }
  checkStatusMessage.value?.let { text ->
    HSpacer(1.unit)
    Text(text)
  }
}

// Forgets the current status and asks for the daemon with its pid to be terminated.
private fun killDaemonOnClickCallback(
  cs: CoroutineScope,
  status: MutableState<StatusResponse?>,
  killStatusMessage: MutableState<String?>,
) {
  status.value?.let { response ->
    val pid = response.pid
    // The pid is taken before status is cleared; clearing it disables the kill button until status
    // is checked again.
    status.value = null
    killStatusMessage.value = "Terminating..."
    cs.launch {
      terminateDaemonRequest(killStatusMessage = killStatusMessage, pid = pid)
    }
  }
}

@Composable
private fun killDaemonContent(
  cs: CoroutineScope,
  status: MutableState<StatusResponse?>,
  killStatusMessage: MutableState<String?>,
) {
  Button(
    onClick = { killDaemonOnClickCallback(cs, status, killStatusMessage) },
    enabled = status.value != null && killStatusMessage.value != "Terminating...",
    focusable = true,
  ) {
    Text("Kill daemon")
  }
  killStatusMessage.value?.let { text ->
    HSpacer(1.unit)
    Text(text)
  }
}

private fun throwExceptionOnClickCallback(
  cs: CoroutineScope,
  statusMessage: MutableState<String?>,
  testApi: DaemonTestApi,
) {
  // Set before launching so the message appears at once, before the request completes.
  statusMessage.value = "Sending..."
  cs.launch {
    throwExceptionRequest(statusMessage = statusMessage, testApi = testApi)
  }
}
