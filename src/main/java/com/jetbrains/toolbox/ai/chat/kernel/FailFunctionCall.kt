/*
 * Records the cancellation of a function call as a failure on its latest response, creating one if
 * needed.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import fleet.kernel.transactor

internal suspend fun failFunctionCall(
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall,
) = transactor().changeAsync {
  // The same fixed message is used for every cancelled call.
  val failure = FunctionResponseEvent.FailureEvent("Function call has been cancelled")
  storage.updateLastResponseOrCreateNew(
    call.functionId,
    update = { it.copy(state = failure) },
    createNew = { ChatMessage.FunctionResponse(it, call.externalId, call.functionId, failure) },
  )
}
