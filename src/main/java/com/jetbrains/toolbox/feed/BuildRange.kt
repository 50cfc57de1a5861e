/*
 * Serializable pair of build numbers marking a range, from and to.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class BuildRange(
  val from: BuildNumber,
  val to: BuildNumber
)
