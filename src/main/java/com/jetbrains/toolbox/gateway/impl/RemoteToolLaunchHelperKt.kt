package com.jetbrains.toolbox.gateway.impl

/**
 * Tool launch limit in seconds, private to this file.
 */
private const val TOOL_LAUNCH_TIMEOUT_SECONDS = 20
