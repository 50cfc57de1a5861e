package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.kernel.ChatKernel
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.ChatResponseChunk
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

private const val TITLE_REQUEST = "Give a title of at most five words for a chat that starts with the next message. Answer with the title only."

/** Answers each session that waits for the model. */
internal suspend fun chatReplyLoop(client: AiClientGateway) {
  each(ChatSessionEntity)
    .filter { it.state == ChatState.Processing }
    .launchOnEach { session ->
      session.withLoadedContent { storage -> ChatKernel.performChatInteraction(client, session, storage) }
    }
}

/** Runs the functions the model called in each session, then hands their results back to the model. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun chatFunctionCallingLoop(client: AiClientGateway) {
  each(ChatSessionEntity)
    .filter { it.state == ChatState.FunctionsCalling }
    .launchOnEach { session ->
      session.withLoadedContent { storage ->
        ChatKernel.performFunctionCall(session, storage, pendingFunctionCalls(storage.messages))
        change { if (session.exists()) session.startProcessing() }
      }
    }
}

/** The calls of the model's last answer that have no finished response yet. */
internal fun pendingFunctionCalls(messages: List<ChatMessage>): List<ChatMessage.FunctionCall> {
  val lastTurn = messages.takeLastWhile {
    it is ChatMessage.FunctionCall || it is ChatMessage.FunctionResponse || it is ChatMessage.FunctionInteractiveRequest
  }
  val answered = lastTurn.filterIsInstance<ChatMessage.FunctionResponse>().filter { it.completed }.map { it.functionId }.toSet()
  return lastTurn.filterIsInstance<ChatMessage.FunctionCall>().filter { it.functionId !in answered }
}

/** Names each idle untitled session after its first message, [duration] after it went idle. */
internal suspend fun chatRenameLoop(client: AiClientGateway, duration: Duration) {
  each(ChatSessionEntity)
    .filter { it.title == null && it.state == ChatState.Idle }
    .launchOnEach { session ->
      delay(duration)
      session.withLoadedContent { storage ->
        val first = storage.messages.firstNotNullOfOrNull { it as? ChatMessage.User } ?: return@withLoadedContent
        val title = StringBuilder()
        client.chat(session.llm, listOf(ChatMessage.System(0, TITLE_REQUEST), ChatMessage.User(1, first.text)), emptyList())
          .collect { if (it is ChatResponseChunk.Text) title.append(it.text) }
        val newTitle = title.toString().trim().trim('"').ifBlank { null } ?: return@withLoadedContent
        change { if (session.exists()) session.setTitle(newTitle) }
      }
    }
}

/** Schedules the unloading of a chat nobody has used for [delayBeforeUnloading]. */
internal suspend fun unloadUnusedChat(markerAndCount: Pair<ChatLoadMarkerEntity, Int>, delayBeforeUnloading: Duration) {
  delay(delayBeforeUnloading)
  change {
    val marker = markerAndCount.first
    if (marker.exists() && marker.requestCount <= 0) marker.setUnloadScheduled()
  }
}

/** Drops the load marker of an unloaded chat, so the next use loads it again. */
context(_: ChangeScope)
internal fun finishChatLoad(marker: ChatLoadMarkerEntity, sessionId: String) {
  Logger.info { "Chat storage of $sessionId unloaded" }
  if (marker.exists()) marker.delete()
}
