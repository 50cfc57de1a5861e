/*
 * Runs chat turns and the interactive requests raised during them, with every storage edit made
 * inside kernel transactions. A turn streams the stored messages and all enabled functions to the
 * client, and hands each update and the end of the stream to collectors built elsewhere.
 * Interactive requests are appended as messages under a random id and watched through a reactive
 * query until they leave Requested. The outcome is then copied back onto the original request.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.ChatWorkerImpl
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import fleet.kernel.change
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.first
import fleet.kernel.rete.mapNotNullMaybe
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

object ChatKernel {

  /**
   * Sends only when the internal state entity carries a worker; otherwise the attempt is logged
   * and dropped.
   */
  suspend fun performChatInteraction(client: AiClientGateway, session: ChatSessionEntity, storage: ChatStorageEntity) {
    val workerImpl: ChatWorkerImpl? = ChatInternalStateEntity.singleOrNull()?.worker

    if (workerImpl == null) {
      Logger.error { "Chat worker is not available yet, ignoring message send" }
      return
    }

    sendData(client, storage, session.llm, storage.messages)
  }

  suspend fun performFunctionCall(session: ChatSessionEntity, storage: ChatStorageEntity, functionsToCall: List<ChatMessage.FunctionCall>) {
    // This call does not return until every coroutine started in this scope has finished.
    coroutineScope {
      performFunctionCallBody(functionsToCall, storage)
    }
  }

  internal suspend fun applyResponseUpdate(
    storage: ChatStorageEntity,
    call: ChatMessage.FunctionCall,
    state: FunctionResponseEvent,
  ) {
    change {
      // Replaces the state of the latest response for this function id, or appends a new response
      // at the order storage supplies.
      storage.updateLastResponseOrCreateNew(
        call.functionId,
        update = { it.copy(state = state) },
        createNew = { ChatMessage.FunctionResponse(it, call.externalId, call.functionId, state) },
      )
    }
  }

  @OptIn(ExperimentalUuidApi::class)
  internal suspend fun createAndWaitChatRequest(
    storage: ChatStorageEntity,
    request: LlmFunctionUpdateEvent.InteractiveRequest,
  ): Job = coroutineScope {
    // waitForResponse finds the appended message by this id.
    val requestId = Uuid.random().toString()
    change {
      storage.appendRawMessage { order ->
        ChatMessage.FunctionInteractiveRequest(order, requestId, request.request.message, request.request.state)
      }
    }
    // coroutineScope returns only after this child ends, so the caller stays suspended until the
    // request is answered or cancelled.
    launch {
      try {
        val state = waitForResponse(storage, requestId)
        change { request.request.updateState(state) }
      } catch (e: CancellationException) {
        // An abandoned request is marked as cancelled even though this coroutine is being cancelled
        withContext(NonCancellable) { cancelInteractiveRequest(request, storage, requestId) }
        // Rethrowing lets cancellation keep propagating after the cleanup.
        throw e
      }
    }
  }

  // Suspends until the interactive request with this id is no longer in the Requested state
  internal suspend fun waitForResponse(storage: ChatStorageEntity, requestId: String): InteractiveRequestState {
    // The query re-evaluates as storage changes, and a missing id yields nothing, so the wait also
    // covers the time before the message appears.
    val response = storage.asQuery()
      .mapNotNullMaybe { it.messages.requestWithId(requestId) }
      .first { it.state !is InteractiveRequestState.Requested }
    return response.state
  }

  /**
   * Returns null when no interactive request has the id; if several do, the earliest in the list
   * wins.
   */
  private fun List<ChatMessage>.requestWithId(requestId: String): ChatMessage.FunctionInteractiveRequest? =
    mapNotNull { it as? ChatMessage.FunctionInteractiveRequest }.firstOrNull { it.id == requestId }

  private suspend fun sendData(
    client: AiClientGateway,
    storage: ChatStorageEntity,
    profile: LLMPointer,
    messages: List<ChatMessage>,
  ) {
    val chatResponseStrip = ChatResponseStrip()

    // Only functions whose info is enabled are offered to the model.
    val llmFunctionEntity = LlmFunctionEntity.all().filter { it.info.enabled }

    Logger.trace { "Sending data to assistant" }
    client
      .chat(profile, messages, llmFunctionEntity)
      .onCompletion(sendDataCompletion(storage))
      .collect(sendDataCollector(chatResponseStrip, storage))
  }
}
