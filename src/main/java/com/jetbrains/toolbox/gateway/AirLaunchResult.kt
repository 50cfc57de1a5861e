/*
 * Serializable outcome of a launch: either a success holding an AirStatus or a failure holding a
 * text reason.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.air.AirStatus

import kotlinx.serialization.Serializable

/**
 * Being sealed, only Success and Failure exist, so callers can match the result exhaustively.
 */
@Serializable
internal sealed interface AirLaunchResult {
  @Serializable
  class Success(val status: AirStatus) : AirLaunchResult

  @Serializable
  class Failure(val reason: String) : AirLaunchResult
}
