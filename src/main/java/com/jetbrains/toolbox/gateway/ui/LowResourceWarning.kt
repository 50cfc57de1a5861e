package com.jetbrains.toolbox.gateway.ui

/**
 * A remote machine short of cores, memory or disk; [message] says which, and the environment's card
 * shows it as a warning.
 */
data class LowResourceWarning(val message: String)
