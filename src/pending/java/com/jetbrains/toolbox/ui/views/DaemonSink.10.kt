package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.layout.HSpacer

// =====================================================================
// Workspaces: refresh button, workspace scope combo
// =====================================================================

@Composable
private fun Workspaces(
    cs: CoroutineScope,
    authNApi: DaemonAuthNApi,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    // Null means not loaded yet, shown as "N/A", as distinct from an empty result.
    val orgWorkspaces = remember { mutableStateOf<List<OrgWorkspace>?>(null) }
    val workspacesError = remember { mutableStateOf<String?>(null) }

    fun requestWorkspaces() {
        cs.launch {
            // The old error is cleared first, so a successful retry shows the list again.
            workspacesError.value = null
            try {
                val workspaces = authNApi.listOrgWorkspaces("clientCredentials", "",
                    DaemonUserId("", emptyList()))
                orgWorkspaces.value = workspaces
                // Each refresh resets the selection to the first workspace rather than the global
                // item; an empty list leaves it null.
                selectedOrgWorkspace.value = workspaces.firstOrNull()
            } catch (ex: Exception) {
                // Both values are cleared on failure, so no workspace from an earlier load stays
                // selected while the error is shown.
                orgWorkspaces.value = null
                selectedOrgWorkspace.value = null
                workspacesError.value = "Failed to load workspaces: ${ex.message}"
            }
        }
    }

    Row {
        // Refresh workspaces button
        Button(onClick = { requestWorkspaces() }, content = { Text("Refresh workspaces") })

        HSpacer(1.unit)

        val errorValue = workspacesError.value

        // An error replaces the combo entirely until the next successful refresh.
        if (errorValue != null) {
            Text(errorValue, fontFamily = FontFamily.Monospace)
        } else {
            val workspacesValue = orgWorkspaces.value
            if (workspacesValue == null) {
                Text("N/A", fontFamily = FontFamily.Monospace)
            } else if (workspacesValue.isEmpty()) {
                Text("No workspaces", fontFamily = FontFamily.Monospace)
            } else {
                Text("Workspace:", fontFamily = FontFamily.Monospace)
                HSpacer(1.unit)
                // A null item stands for a token that is not bound to any workspace
                val globalItem = SelectItem<OrgWorkspace?>(
                    null,
                    text = "No workspace (global token)",
                ) { Text("No workspace (global token)", fontFamily = FontFamily.Monospace) }
                val workspaceItems = workspacesValue.map { ow ->
                    SelectItem<OrgWorkspace?>(
                        ow,
                        text = "Workspace ${ow.workspaceName}",
                    ) { Text("${ow.workspaceId} - ${ow.workspaceName}", fontFamily = FontFamily.Monospace) }
                }
                Select<OrgWorkspace?>(
                    listOf(globalItem) + workspaceItems,
                    selectedOrgWorkspace.value,
                ) { selectedOrgWorkspace.value = it }
            }
        }
    }
}

// =====================================================================
// AudienceToken: audience and scope fields, request-token button and token display field
// =====================================================================

@Composable
private fun AudienceToken(
    cs: CoroutineScope,
    authNApi: DaemonAuthNApi,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    val audience = remember { mutableStateOf(TextFieldValue("proxy-client.example.com")) }
    val scope = remember { mutableStateOf(TextFieldValue("")) }
    val tokenOutput = remember { mutableStateOf("N/A") }

    fun requestToken() {
        // The workspace is read before launching, so the request uses the selection at click time
        // even if it changes while the call runs.
        val ws = selectedOrgWorkspace.value
        cs.launch {
            tokenOutput.value = "Requesting..."
            try {
                // A null workspace id asks for a global token, matching the null item in the
                // workspace combo.
                val response = authNApi.requestAudienceToken(
                    "clientCredentials",
                    "",
                    DaemonUserId("", emptyList()),
                    AudienceTokenRequest(
                        audience = audience.value.text,
                        scope = scope.value.text,
                        orgWorkspaceId = ws?.workspaceId,
                    ),
                )
                // When the response has no access token, the raw body is shown instead, so the
                // field never goes blank after a completed call.
                tokenOutput.value = response.accessToken ?: response.rawBody
            } catch (ex: Exception) {
                tokenOutput.value = "FAILED: ${ex.message}"
            }
        }
    }

    TextField(audience.value, onValueChange = { audience.value = it })
    TextField(scope.value, onValueChange = { scope.value = it })

    Row {
        Button(onClick = { requestToken() }, primary = true, content = { Text("Request token") })

        HSpacer(1.unit)

        // The weight lets long tokens ellipsize on one line and keeps the copy button visible.
        Text(
            text = tokenOutput.value,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // This copies whatever the field shows, which may be "N/A", "Requesting..." or a failure
        // message rather than a token.
        CopyToClipboardButton(tokenOutput.value, "Copy token to clipboard")
    }
}
