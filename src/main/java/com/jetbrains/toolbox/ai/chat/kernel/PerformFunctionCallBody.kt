/*
 * Turns the calls the model asked for into stored responses: the function is found by id, its
 * argument text is parsed as a JSON object, and each update the function streams is mapped onto a
 * response event for that call. Since each call has its own coroutine, a slow call does not hold
 * up the others.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Runs each call in its own coroutine and writes its updates into [storage] as the call's response. */
internal fun CoroutineScope.performFunctionCallBody(functionsToCall: List<ChatMessage.FunctionCall>, storage: ChatStorageEntity) {
  for (call in functionsToCall) launch {
    try {
      val function = LlmFunctionEntity.findForId(call.functionId)
      if (function == null) {
        // An unknown id ends only this call, as an error response.
        errorFunctionCall(IllegalArgumentException("No function ${call.functionId}"), storage, call)
        return@launch
      }
      // Blank text means no arguments; text that is not a JSON object throws and ends as an error
      // response below.
      val input = if (call.text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(call.text).jsonObject
      val process = function.call(input)
      if (process == null) {
        emptyFunctionCall(storage, call)
        return@launch
      }
      // Result parts are joined with newlines, so the parts "a" and "b" give "a\nb".
      process.updates.collect { event ->
        when (event) {
          is LlmFunctionUpdateEvent.Response -> ChatKernel.applyResponseUpdate(
            storage, call,
            FunctionResponseEvent.TextResponseEvent(event.result.joinToString("\n") { (it as FunctionResultContent.Text).text }),
          )
          is LlmFunctionUpdateEvent.Error -> ChatKernel.applyResponseUpdate(storage, call, FunctionResponseEvent.FailureEvent(event.reason))
          is LlmFunctionUpdateEvent.Progress -> ChatKernel.applyResponseUpdate(storage, call, FunctionResponseEvent.ProgressBarEvent(event.progress))
          is LlmFunctionUpdateEvent.InteractiveRequest -> ChatKernel.createAndWaitChatRequest(storage, event)
        }
      }
    }
    catch (e: CancellationException) {
      // CancellationException is itself an Exception, so it is caught first; rethrowing it keeps
      // the coroutine cancelled.
      failFunctionCall(storage, call)
      throw e
    }
    catch (e: Exception) {
      errorFunctionCall(e, storage, call)
    }
  }
}
