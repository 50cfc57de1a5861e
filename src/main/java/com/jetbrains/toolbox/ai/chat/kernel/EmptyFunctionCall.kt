/*
 * Flags the latest response for a function call as empty in an asynchronous transaction, or
 * creates a new empty response if none exists.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import fleet.kernel.transactor

internal suspend fun emptyFunctionCall(
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall,
) = transactor().changeAsync {
  // An existing response keeps its state and only gets isEmpty set; a new one carries
  // EmptyResponse.
  storage.updateLastResponseOrCreateNew(
    call.functionId,
    update = { it.copy(isEmpty = true) },
    createNew = {
      ChatMessage.FunctionResponse(
        it,
        call.externalId,
        call.functionId,
        FunctionResponseEvent.EmptyResponse,
        true,
      )
    },
  )
}
