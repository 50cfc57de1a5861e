/*
 * Serializable pair of build numbers where to defaults to null, leaving only from required.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
public data class CompatibleVersionRange(
  val from: BuildNumber,
  val to: BuildNumber? = null
)
