package com.jetbrains.app.daemon.shared.updates

import kotlinx.serialization.Serializable

/** The server the daemon's update checks and health reports go to; the environment variable points it elsewhere. */
val daemonUpdateHost: String = System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")?.trimEnd('/') ?: "https://download.jetbrains.com/jetbrainsd"

/** The update server's answer: the newest daemon version and where to get it, when there is one. */
@Serializable
data class UpdateCheckResponse(val version: String? = null, val url: String? = null)
