package com.jetbrains.toolbox.gateway.states

/** Receives the progress of one stage of an agent task, as a fraction from 0 to 1. */
fun interface ProgressConsumer {
    fun consume(fraction: Double)
}
