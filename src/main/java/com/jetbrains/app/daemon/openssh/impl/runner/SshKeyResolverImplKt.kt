package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * This is top-level and internal, so code in this module shares one logger.
 */
internal val LOG = Logger.tag("daemon-ssh")
