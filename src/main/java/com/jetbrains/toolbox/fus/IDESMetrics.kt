package com.jetbrains.toolbox.fus

/** Measures how long named steps take (feed checks, organisation refreshes) for the statistics. */
interface IDESMetrics {
    suspend fun <T> measureDuration(id: String, block: suspend () -> T): T
}
