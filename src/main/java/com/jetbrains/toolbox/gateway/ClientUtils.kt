package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.build.number.BuildNumber

object ClientUtils {
    /**
     * Builds older than 251.21223 return false.
     */
    fun BuildNumber.supportsModernConnectionFlow(): Boolean = this >= minimumSupportedModernVersion

    // Oldest client build that supports the modern connection flow
    private val minimumSupportedModernVersion = BuildNumber("251.21223")
}
