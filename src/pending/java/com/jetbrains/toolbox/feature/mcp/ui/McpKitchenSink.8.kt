package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.ErrorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer

// This part shows the builtin MCP server section of the kitchen sink: the server
// error message, two action buttons, and the list of auth tokens with their copy
// and connection details. It also holds a helper that creates a configuration request.
// Members used here that are declared in other parts:
//   private fun RowScope.builtinMcpServerErrorContent(state: BuiltInMcpServerState)
//   private suspend fun startBuiltinMcpServer()
//   private fun changeBuiltinMcpServerAuths(changeScope: ChangeScope)
//   private fun deleteBuiltinMcpServerAuth(auth: BuiltinMcpServerAuth, changeScope: ChangeScope)
//   @Composable private fun BuiltinMcpServerButtonLabel()
//   @Composable private fun BuiltinMcpServerAuthsButtonLabel()
@Composable
private fun CollapsibleColumnScope.BuiltinMcpServerStateSection(builtinMcpServer: BuiltinMcpServer?, scope: CoroutineScope) {
    val builtinMcpServerState = builtinMcpServer?.state
    // A null server has no state, so no error is shown.
    if (builtinMcpServerState is BuiltInMcpServerState.Error) {
        ErrorMessage { builtinMcpServerErrorContent(builtinMcpServerState) }
    }
    // Sorting gives the rows a stable order between recompositions; auths with a null client name
    // come first.
    val auths = BuiltinMcpServerAuth.all().sortedBy { it.clientName }
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = { scope.launch { startBuiltinMcpServer() } },
            primary = true
        ) {
            BuiltinMcpServerButtonLabel()
        }
        HSpacer(1.unit)
        Button(
            onClick = changeDatabase { changeBuiltinMcpServerAuths(this) },
            enabled = !auths.isEmpty(),
            danger = true
        ) {
            BuiltinMcpServerAuthsButtonLabel()
        }
    }
    for (auth in auths) {
        // Keying by the auth ties each row's composition state to that auth rather than to its
        // position, so deleting one row does not shift state onto its neighbour.
        key(auth) {
            VSpacer(1.unit)
            Row {
                // The token is read once so the copied value and the displayed text always match
                // within one composition.
                val accessToken = auth.accessToken
                IconButton(
                    GenericImageKeys.Delete,
                    onClick = changeDatabase { deleteBuiltinMcpServerAuth(auth, this) }
                )
                CopyToClipboardButton(
                    "Copy auth token",
                    iconContainerSize = defaultIconContainerSize,
                    iconSize = defaultIconSize
                ) { accessToken }
                HSpacer(1.unit)
                Text(accessToken, fontFamily = FontFamily.Monospace)
                auth.clientName?.let { clientName ->
                    HSpacer(1.unit)
                    Text(clientName)
                }
                HSpacer(1.unit)
                Text("Connections: ${McpServerSession.serverSessions(auth).size}")
            }
        }
    }
}

private fun createApplicationRequest(application: McpClientApplication, changeScope: ChangeScope) {
    // The created request is not returned.
    McpClientApplicationConfigurationRequest.new(changeScope, application)
}
