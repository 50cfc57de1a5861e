// Stand-in for the AI gateway client library's chat model, written from the program's calls: the
// messages of a chat as stored by earlier versions of the program.
package ai.grazie.model.llm.chat.v5

import kotlinx.serialization.Serializable

@Serializable
sealed class LLMChatMessage

@Serializable
data class LLMFunctionCall(val functionName: String, val content: String)

@Serializable
data class LLMChatSystemMessage(val content: String) : LLMChatMessage()

@Serializable
data class LLMChatUserMessage(val content: String) : LLMChatMessage()

@Serializable
data class LLMChatAssistantMessage(val content: String? = null, val functionCall: LLMFunctionCall? = null) : LLMChatMessage()

@Serializable
data class LLMChatAssistantMessageText(val content: String) : LLMChatMessage()

@Serializable
data class LLMChatAssistantMessageTool(val id: String, val toolName: String, val content: String) : LLMChatMessage()

@Serializable
data class LLMChatFunctionMessage(val functionName: String, val content: String) : LLMChatMessage()

@Serializable
data class LLMChatToolMessage(val id: String, val toolName: String, val content: String) : LLMChatMessage()

@Serializable
data class LLMChatMediaMessage(val mediaType: String, val data: String) : LLMChatMessage()

@Serializable
data class LLMChatReasoningMessage(val content: String) : LLMChatMessage()
