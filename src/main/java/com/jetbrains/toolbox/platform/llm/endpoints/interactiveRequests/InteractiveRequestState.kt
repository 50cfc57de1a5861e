/*
 * Serializable sealed states of an interactive request: Requested holds the fields asked for,
 * while RespondedState groups the outcomes Accepted, Rejected and Cancelled.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

@Serializable
public sealed interface InteractiveRequestState {
  @Serializable
  public data class Requested(val fields: List<InteractiveRequestedField>) : InteractiveRequestState

  public sealed interface RespondedState : InteractiveRequestState

  /**
   * Pairs each requested field with its value, which is nullable.
   */
  @Serializable
  public data class Accepted(val fields: List<Pair<InteractiveRequestedField, RequestedFieldValue?>>) : RespondedState

  @Serializable
  public data object Rejected : RespondedState

  @Serializable
  public data object Cancelled : RespondedState
}
