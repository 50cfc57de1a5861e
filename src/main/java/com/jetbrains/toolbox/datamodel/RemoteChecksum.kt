/*
 * Serializable pair holding an alg string and a checksum value string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RemoteChecksum(val alg: String, val value: String)
