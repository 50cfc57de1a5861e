/*
 * Turns health reports into compact JSON through one shared, configured Json instance.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthReport
import kotlinx.serialization.json.Json

internal object DaemonHealthCodec {
    /**
     * Defaults and nulls are written explicitly, so every field appears; polymorphic reports would
     * name their subtype under "type".
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = true
        isLenient = false
        prettyPrint = false
        classDiscriminator = "type"
    }

    fun encode(report: DaemonHealthReport): String = json.encodeToString(report)
}
