package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField

import fleet.kernel.rete.asQuery
import fleet.kernel.rete.filterMaybe
import fleet.kernel.rete.first
import fleet.kernel.rete.map

import kotlinx.serialization.builtins.serializer

/**
 * Represents a request from an LLM tool for additional user input during the execution of an interactive tool call.
 */
class LlmToolInteractiveRequestEntity(override val eid: Int) : Entity {
  companion object : EntityType<LlmToolInteractiveRequestEntity>(
    LlmToolInteractiveRequestEntity::class,
    ::LlmToolInteractiveRequestEntity,
  ) {
    context(_: ChangeScope)
    fun new(
      message: String,
      fields: List<InteractiveRequestedField>,
    ): LlmToolInteractiveRequestEntity = new {
      // Every new request starts in the Requested state carrying the fields to fill in.
      it[messageAttr] = message
      it[stateAttr] = InteractiveRequestState.Requested(fields)
    }

    private val messageAttr: Required<String> = requiredValue("message", String.serializer())

    private val stateAttr: Required<InteractiveRequestState> = requiredValue("state", InteractiveRequestState.serializer())
  }

  /**
   * The message that the LLM tool is requesting input for.
   */
  val message: String by messageAttr

  /**
   * The current state of the request.
   */
  val state: InteractiveRequestState by stateAttr

  /**
   * Update the state of the request.
   */
  context(_: ChangeScope)
  fun updateState(state: InteractiveRequestState) {
    // Setting a responded state here is what releases a pending waitForResponse.
    this[stateAttr] = state
  }

  /**
   * Wait until the user has responded to the request.
   */
  suspend fun waitForResponse(): InteractiveRequestState.RespondedState {
    // Map each state change to the request state and keep only responded states, so requested
    // states never reach the caller.
    val query = asQuery().map { it.state }.filterMaybe { it is InteractiveRequestState.RespondedState }
    // Suspends until the first responded state appears; the filter above guarantees the cast
    // succeeds.
    return query.first() as InteractiveRequestState.RespondedState
  }
}
