package com.jetbrains.toolbox.network.dynamicHeaders

/** A header that the user's script produced. */
data class DynamicCustomHeader(val name: String, val value: String)
