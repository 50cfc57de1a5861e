package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * One tag shared by every logger call in this package.
 */
internal val LOG = Logger.tag("daemon-ssh")
