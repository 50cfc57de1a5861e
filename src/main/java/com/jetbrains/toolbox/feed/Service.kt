package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A service the feed offers (a web tool the program can connect to), handed to the service
 * generators.
 */
@Serializable
data class Service(val id: String, val name: String = "")
