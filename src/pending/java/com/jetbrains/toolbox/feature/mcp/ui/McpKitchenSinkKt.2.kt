package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.Alert
import org.jetbrains.crystal.AlertType
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

@Composable
private fun AddCustomRemoteMcpServerCard() {
    val titleState = rememberSaveable { mutableStateOf(TextFieldValue()) }
    val urlState = rememberSaveable { mutableStateOf(TextFieldValue()) }
    val authState = rememberSaveable { mutableStateOf<RemoteServerRequestedAuth>(RemoteServerRequestedAuth.AccessToken("")) }
    val transportState = rememberSaveable { mutableStateOf(McpServerTransportKind.Streamable) }

    Expandable(header = { Text("Add custom remote MCP server") }) {
        Input(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            label = "Title",
            singleLine = true,
        )
        Input(
            value = urlState.value,
            onValueChange = { urlState.value = it },
            label = "URL",
        )
        Field(label = { Text("Transport") }) {
            ToggleButtonGroup(
                items = listOfNotNull(
                    ToggleButtonItem(McpServerTransportKind.Streamable, "Streamable HTTP"),
                    ToggleButtonItem(McpServerTransportKind.SSE, "SSE")
                ),
                selectedKey = transportState.value,
                onChanged = { transportState.value = it!! }
            )
        }
        Authorization(
            supportsAuthorization = true,
            supportsUnsecured = true,
            authState = authState
        )
        IconButton(
            icon = GenericImageKeys.Add,
            onClick = changeDatabase {
                authState.value
            }
        )
    }
}

@Composable
private fun Authorization(
    supportsAuthorization: Boolean,
    supportsUnsecured: Boolean,
    patUrl: String? = null,
    authState: MutableState<RemoteServerRequestedAuth>,
) {
    // The keys 0, 1 and 2 stand for OAuth, access token and unsecured, in that order. authState is
    // written only when the toggle changes or the token is edited, so until then it keeps the
    // caller's initial value.
    val authKindState = rememberSaveable { mutableStateOf<Int>(0) }
    val accessTokenState = rememberSaveable { mutableStateOf(TextFieldValue()) }

    Field(
        label = { Text("Authorization") },
    ) {
        ToggleButtonGroup(
            items = listOfNotNull(
                ToggleButtonItem(
                    slice = 0,
                    content = "OAuth${if (supportsAuthorization) "" else " (forced)"}",
                ),
                ToggleButtonItem(
                    slice = 1,
                    content = "Access token${if (supportsAuthorization) "" else " (forced)"}",
                ),
                ToggleButtonItem(
                    slice = 2,
                    content = "Unsecured${if (supportsUnsecured) "" else " (forced)"}",
                ),
            ),
            selectedKey = authKindState.value,
            onChanged = {
                authKindState.value = it
                authState.value = when (it) {
                    0 -> {
                        RemoteServerRequestedAuth.OAuth
                    }

                    1 -> {
                        // The token typed earlier is kept while another kind is selected, so
                        // switching back restores it.
                        RemoteServerRequestedAuth.AccessToken(accessTokenState.value.text)
                    }

                    2 -> {
                        RemoteServerRequestedAuth.Unsecured
                    }

                    else -> {
                        // This is reached only for a key outside 0..2, and it throws
                        // IllegalStateException.
                        error("Unknown auth kind: ${authKindState.value}")
                    }
                }
            }
        )
    }

    when (authKindState.value) {
        // OAuth needs no extra input.
        0 -> Unit
        1 -> {
            Input(
                value = accessTokenState.value,
                label = "Access token",
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                onValueChange = {
                    accessTokenState.value = it
                    authState.value = RemoteServerRequestedAuth.AccessToken(it.text)
                },
            )
        }

        2 -> {
            Alert(
                modifier = Modifier.fillMaxWidth(),
                title = "Warning",
                description = "Unauthenticated access may expose private data",
                icon = GenericImageKeys.Warning,
                type = AlertType.Warning,
            )
        }
    }
}

@Composable
private fun Expandable(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // remember rather than rememberSaveable, so the expanded flag resets to collapsed when the
    // state is recreated.
    val expanded = remember { mutableStateOf(false) }
    Row(
        modifier = modifier.fillMaxHeight().clickable(onClick = {
            expanded.value = !expanded.value
        }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the remaining width, which keeps the arrow icon at the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            header()
            // content() is composed only while expanded, so collapsing drops the state remembered
            // inside it; Authorization's selected kind and typed token reset on reopening, while
            // the states hoisted above Expandable survive.
            if (expanded.value) {
                content()
            }
        }
        Icon(
            icon = if (expanded.value) GenericImageKeys.CollapseArrow else GenericImageKeys.ExpandArrow,
        )
    }
}

@Composable
private fun DeleteEntityButton(e: Entity) {
    IconButton(
        icon = GenericImageKeys.Close,
        onClick = changeDatabase { delete(e) })
}
