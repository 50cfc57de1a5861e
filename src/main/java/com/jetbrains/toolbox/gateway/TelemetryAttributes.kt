/*
 * Typed telemetry attribute keys for gateway events, holding string, boolean or long values.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.telemetry.BooleanKey
import com.jetbrains.toolbox.platform.telemetry.LongKey
import com.jetbrains.toolbox.platform.telemetry.StringKey

val PROVIDER_ID_KEY = StringKey("providerId")

val ENVIRONMENT_ID_KEY = StringKey("environmentId")

val TARGET_IDE_KEY = StringKey("targetIde")

val PREVIOUS_FORWARDING_CLOSED_KEY = BooleanKey("previous.forwarding.closed")

/**
 * Ports are stored as long values.
 */
val LOCAL_PORT_KEY = LongKey("local.port")

val REMOTE_PORT_KEY = LongKey("remote.port")

val REMOTE_HOST_KEY = StringKey("remote.host")

/**
 * The constant's name differs from its recorded key name, fail.reason.
 */
val CONNECTION_FAILED_REASON_KEY = StringKey("fail.reason")
