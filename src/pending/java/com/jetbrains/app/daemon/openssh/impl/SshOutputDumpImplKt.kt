package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG: Logger = Logger.tag("SshOutputDumpImpl")

/**
 * At most 60 files; the limit is private to this file.
 */
private val filesCountLimit = 60
