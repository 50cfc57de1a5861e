package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Representation of the state of an environment
 */
interface EnvironmentDescription {
    val description: String

    /**
     * General kind state
     */
    class General(override val description: String) : EnvironmentDescription

    /**
     * Progress state
     */
    class Progress(override val description: String, val indeterminate: Boolean) : EnvironmentDescription {
        /**
         * Each Progress instance owns its own flow, which starts at 0f. Observers read progress
         * updates from it.
         */
        val progressState = MutableStateFlow(0f)
    }
}
