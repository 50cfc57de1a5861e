package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The remote side of the custom-server dialog: the server's URL and the transport it speaks. */
@Stable
class RemoteCustomServerCardViewModel : CustomServerCardViewModel {
    val url = MutableStateFlow<String?>(null)
    val transport = MutableStateFlow(McpRemoteServerTransport.SHTTP)

    // Like the local card, the remote card is always valid.
    private val isValid: StateFlow<Boolean> = MutableStateFlow(true)
    override fun isValid() = isValid
}
