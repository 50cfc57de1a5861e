package com.jetbrains.toolbox.win32

/**
 * Holds one controller's name and driver version as plain strings.
 */
data class VideoController(val name: String, val driverVersion: String)
