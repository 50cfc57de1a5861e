/*
 * Holds an application id plus a message as a kotlinx-serializable value type.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Because message has a default, decoding accepts input that omits it.
 */
@Serializable
public data class SupersededApplication(
    val id: String,
    val message: String = "",
)
