package com.jetbrains.toolbox.jbclient.model

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

/** What a thin client joins a session with: its build, the join link and the session's token, if any. */
data class ClientJoinData(
    val version: ToolCounterpart.IntelliJToolCounterpart,
    val joinLink: URI,
    val token: String?,
)
