package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

/**
 * One start of a thin client: its uid, the link to the backend (through the local forward), the
 * link back to the program, and the client build to use.
 */
data class JBClientCreationInfo(
    val uid: String,
    val backendConnectionUri: URI,
    val gatewayConnectionUri: URI,
    val clientVersion: ToolCounterpart.IntelliJToolCounterpart,
)
