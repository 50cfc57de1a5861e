/*
 * Serializable log entry pairing a tinylog level with its message text.
 */
package com.jetbrains.toolbox.gateway.log

import kotlinx.serialization.Serializable
import org.tinylog.Level

@Serializable
class RemoteLog(
    val level: Level,
    val message: String,
)
