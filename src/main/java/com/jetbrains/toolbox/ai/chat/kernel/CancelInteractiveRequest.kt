/*
 * Marks an interactive request as cancelled in one asynchronous transaction.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import fleet.kernel.transactor

internal suspend fun cancelInteractiveRequest(
  request: LlmFunctionUpdateEvent.InteractiveRequest,
  storage: ChatStorageEntity,
  id: String,
) = transactor().changeAsync {
  // Both the live request object and its stored message copy get the Cancelled state, so the two
  // do not disagree.
  request.request.updateState(InteractiveRequestState.Cancelled)
  storage.updateInteractiveRequest(id) {
    it.copy(state = InteractiveRequestState.Cancelled)
  }
}
