package com.jetbrains.toolbox

/** The log level when the settings name none: debug for snapshot builds, info otherwise. */
fun Build.getDefaultLogLevel(): String = if (Build.isSNAPSHOT) "debug" else "info"

object CommonApplicationSetup {
    /**
     * Coroutine dispatcher and scheduler tuning. These only take effect if they are set before the
     * kotlinx.coroutines dispatchers are first used, so this runs first thing at start.
     */
    fun setupSystemProperties() {
        System.setProperty("kotlinx.coroutines.io.parallelism", "256")
        System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
        System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
        System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
        System.setProperty("kotlinx.coroutines.default.parallelism", "64")
    }
}
