package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlin.time.Duration.Companion.seconds

private val LOG = Logger.tag("SshAuthenticationManager")

/**
 * How long to wait for a session: thirty seconds.
 */
internal val SESSION_AWAIT_TIMEOUT = 30.seconds
