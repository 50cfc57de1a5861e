package com.jetbrains.toolbox.installCommands

/** Joins the organisation whose configuration is at [configUrl] (an install command `tbe`). */
interface JoinTbeCommandHandler {
  suspend fun join(configUrl: String)
}

/** Joins the Code With Me session [sessionId] through the organisation server (an install command `cwm` inside it). */
interface JoinCwmInTbeCommandHandler {
  suspend fun join(sessionId: String)
}

/** Joins a public Code With Me session by its link (an install command `cwm`). */
interface JoinPublicCwmCommandHandler {
  suspend fun join(joinLink: String)
}
