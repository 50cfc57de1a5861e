package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Same tag as the key-adding listener's logger in this package.
 */
private val LOG = Logger.tag("daemon-ssh")
