/*
 * A Compose form that requests an AuthN access token for an audience and an optional scope, and
 * shows the outcome as text beside its button. A click first reads the shared selectedOrgWorkspace
 * state and stops with a prompt if none is selected. Otherwise it launches a coroutine on the
 * caller's scope that checks the audience, posts the request through authNApi and writes the
 * result message into tokenOutput.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.desktop.compose.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline

// Lets the user request an AuthN access token for an audience and an optional scope.
@Composable
private fun AudienceToken(cs: CoroutineScope, authNApi: DaemonAuthNApi, selectedOrgWorkspace: MutableState<OrgWorkspace?>) {
    // remember keeps these states across recompositions, so typed text and the last result are not
    // reset on each redraw.
    val audience = remember { mutableStateOf(TextFieldValue("")) }
    val scope = remember { mutableStateOf(TextFieldValue("")) }
    val tokenOutput = remember { mutableStateOf("") }
    Input(audience.value, modifier = Modifier.fillMaxWidth(), onValueChange = { audience.value = it }, placeholderText = "Audience")
    VSpacer(dimension = 0.5.unit)
    Input(scope.value, modifier = Modifier.fillMaxWidth(), onValueChange = { scope.value = it }, placeholderText = "Scope", supplementText = "optional")
    VSpacer(dimension = 0.5.unit)
    Row(verticalAlignment = Alignment.Top) {
        alignedByBaseline {
            Button({
                val orgWorkspace = selectedOrgWorkspace.value
                if (orgWorkspace == null) {
                    // also prints the prompt to stdout and still assigns it to the displayed
                    // output.
                    tokenOutput.value = "Please authenticate to AuthN in order to get a token.".also { println(it) }
                    return@Button
                }

                cs.launch {
                    // The audience is read inside the coroutine, so the request uses the text
                    // present when the coroutine runs.
                    val audienceValue = audience.value.text
                    // isBlank rejects whitespace-only input, so "  " counts as missing.
                    if (audienceValue.isBlank()) {
                        tokenOutput.value = "Audience is mandatory for AuthN token generationRequest"
                    } else {
                        // Only an exactly empty scope becomes null; " " is sent unchanged because
                        // isEmpty, not isBlank, is checked.
                        val scopeValue = if (scope.value.text.isEmpty()) null else scope.value.text
                        val rs = authNApi.postV1AuthAccessToken(TokenGenerationRequest("0", orgWorkspace.organizationId, audienceValue, scopeValue, orgWorkspace.workspaceId))
                        // Each HttpResult case maps to a message; the error case embeds the
                        // result's string form.
                        tokenOutput.value = when (rs) {
                            HttpResult.NotFound -> "Failed to generate token: not found"
                            is HttpResult.Ok -> "Token: ${rs.value.token}"
                            is HttpResult.UnexpectedError -> "Failed to generate token: $rs"
                        }
                    }
                }
            }) {
                Text("Generate AuthN Token")
            }
            HSpacer(width = 0.5.unit)
            Text(tokenOutput.value)
        }
    }
}
