/*
 * Records a thrown error as the failure state of a function call's latest response, or creates a
 * new response carrying it.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import fleet.kernel.transactor

internal suspend fun errorFunctionCall(
  e: Throwable,
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall,
) = transactor().changeAsync {
  // A throwable with no message is recorded as "Unknown error".
  val failureEvent = FunctionResponseEvent.FailureEvent(e.message ?: "Unknown error")

  storage.updateLastResponseOrCreateNew(
    call.functionId,
    update = { it.copy(state = failureEvent) },
    createNew = {
      ChatMessage.FunctionResponse(
        it,
        call.externalId,
        call.functionId,
        failureEvent,
      )
    },
  )
}
