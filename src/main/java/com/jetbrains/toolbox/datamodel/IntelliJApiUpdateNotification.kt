package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Represents an update notification for the IntelliJ API version.
 * @property build The build identifier.
 * @property version The version for this build.
 * @property heartbeatMillis Heartbeat interval in milliseconds. Default is 10 seconds.
 */
@Serializable
data class IntelliJApiUpdateNotification(
    val build: String,
    val version: String,
    val heartbeatMillis: Long = 10000L,
)
