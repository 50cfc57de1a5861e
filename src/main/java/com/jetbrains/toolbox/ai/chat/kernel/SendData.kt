package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.ChatResponseChunk
import fleet.kernel.change
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Writes each piece of the answer into [storage]: text into the answer in progress, calls as function calls. */
internal fun sendDataCollector(strip: ChatResponseStrip, storage: ChatStorageEntity): FlowCollector<ChatResponseChunk> =
  FlowCollector { chunk ->
    when (chunk) {
      is ChatResponseChunk.Text -> {
        strip.append(chunk.text)
        change { storage.updateAssistantInProgressResponse(strip.text, strip.speed) }
      }
      is ChatResponseChunk.FunctionCall -> change {
        // Text before a call is finished first, so the call follows it.
        if (chunk.name != null) storage.assistantProgressDone()
        storage.updateAssistantInProgressFunctionCall(chunk.content, chunk.name, chunk.externalId)
      }
    }
  }

/**
 * Ends the answer: the text in progress becomes complete, and the session goes on to call the functions the model
 * asked for, or goes idle.
 */
internal fun sendDataCompletion(storage: ChatStorageEntity): suspend FlowCollector<ChatResponseChunk>.(Throwable?) -> Unit =
  { cause ->
    if (cause != null && cause !is CancellationException) Logger.warn(cause) { "Chat answer failed" }
    withContext(NonCancellable) {
      change {
        storage.assistantProgressDone()
        val session = storage.session ?: return@change
        if (cause == null && storage.messages.lastOrNull() is ChatMessage.FunctionCall) session.startFunctionCalling()
        else session.goIdle()
      }
    }
  }
