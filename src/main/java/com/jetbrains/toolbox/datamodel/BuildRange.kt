/*
 * Serializable pair of build bounds; fields absent when decoding take their defaults.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class BuildRange(val from: String = "", val to: String? = null)
