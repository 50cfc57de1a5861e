/*
 * Shows an authorization form section that keeps a caller-owned auth state in sync with a dropdown
 * choice and, for access tokens, a text input. A local index, authKind (0 OAuth, 1 access token, 2
 * unsecured), is seeded from authState, and the dropdown's visible positions shift by one when
 * OAuth is hidden. Dropdown picks and token edits write back into authState.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link

// Authorization section: offers the auth kind choice and, for access tokens, a token field.
@Composable
private fun Authorization(
    supportsAuthorization: Boolean,
    supportsUnsecured: Boolean,
    patUrl: String? = null,
    authState: MutableState<RemoteServerRequestedAuth>,
) {
    // Without remember keys, this is seeded only on first composition, so later outside changes to
    // authState do not move the selection.
    var authKind by remember { mutableStateOf(when(val auth = authState.value) {
        is RemoteServerRequestedAuth.AccessToken -> 1
        RemoteServerRequestedAuth.OAuth -> 0
        RemoteServerRequestedAuth.Unsecured -> 2
    }) }

    // Starts from the existing token when the state already holds one, otherwise empty.
    var accessToken by remember {
        mutableStateOf(TextFieldValue(
            (authState.value as? RemoteServerRequestedAuth.AccessToken)?.accessToken ?: ""
        ))
    }

    Field(content = {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Layout.Row(horizontalArrangement = Arrangement.spacedBy(Layout.gapSmall), verticalAlignment = Alignment.CenterVertically) {
                // Without OAuth the list is [Access Token, Unsecured], so authKind 2 shows as
                // index 1, and picking index 0 stores authKind 1.
                DropdownSingle(modifier = Modifier.width(140.dp), selectedIndex = if (supportsAuthorization) authKind else authKind - 1, items = buildList {
                    if (supportsAuthorization) add("OAuth")
                    add("Access Token")
                    if (supportsUnsecured) add("Unsecured")
                }, onSelectedIndexChange = { authKind = if (supportsAuthorization) it else it + 1 }, openDownwards = true )

                // This runs during composition, so authState is rewritten on each recomposition.
                // The token branch only writes when the kind changes, keeping an existing token
                // intact.
                when(authKind) {
                    0 -> authState.value = RemoteServerRequestedAuth.OAuth
                    1 -> {
                        if (authState.value !is RemoteServerRequestedAuth.AccessToken) authState.value = RemoteServerRequestedAuth.AccessToken(accessToken.text)
                    }
                    2 -> authState.value = RemoteServerRequestedAuth.Unsecured
                }
            }
        }
    }, label = { Text("Authorization") })

    if (authKind == 1) {
        Input(value = accessToken, onValueChange = {
            accessToken = it
            authState.value = RemoteServerRequestedAuth.AccessToken(it.text)
        }, placeholder = "Access token")
        // The link appears only when a URL is supplied.
        if (patUrl != null) Link(text = "Generate personal access token", url = patUrl)
    }
}
