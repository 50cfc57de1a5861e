package com.jetbrains.toolbox

import org.tinylog.Level
import org.tinylog.configuration.Configuration

/**
 * The log level this build starts with when the settings name none: the one tinylog's configuration
 * gives the program's logging provider, else INFO.
 */
val Build.defaultLogLevel: String
    get() = Configuration.get("toolboxLevel") ?: Level.INFO.name
