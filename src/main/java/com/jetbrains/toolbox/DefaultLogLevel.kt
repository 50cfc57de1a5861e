package com.jetbrains.toolbox

/**
 * The log level this build starts with when the settings name none ([getDefaultLogLevel]); a level the settings
 * name, or --debug/--trace, does not change it.
 */
val Build.defaultLogLevel: String
    get() = getDefaultLogLevel()
