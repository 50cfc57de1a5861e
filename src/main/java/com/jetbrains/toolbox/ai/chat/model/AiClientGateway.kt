package com.jetbrains.toolbox.ai.chat.model

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow

/** A connection to an AI service that chats: the models it offers and a streamed answer to a chat. */
interface AiClientGateway {
  suspend fun getProfiles(): List<LLMPointer>

  /** The answer of [profile] to [messages], piece by piece; the model may call [functions]. */
  fun chat(profile: LLMPointer, messages: List<ChatMessage>, functions: List<LlmFunctionEntity>): Flow<ChatResponseChunk>
}

/** One piece of a streamed answer. */
sealed interface ChatResponseChunk {
  data class Text(val text: String) : ChatResponseChunk

  /** A function call; [name] starts a new call, a null [name] adds [content] to the arguments of the last one. */
  data class FunctionCall(val content: String, val name: String?, val externalId: String?) : ChatResponseChunk
}
