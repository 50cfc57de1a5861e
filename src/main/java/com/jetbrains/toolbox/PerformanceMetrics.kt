package com.jetbrains.toolbox

/** Collects the program's own performance figures before each statistics heartbeat. */
interface PerformanceMetrics {
    fun updatePerformanceData()
}
