package com.jetbrains.toolbox.ai.chat.message

import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.NewChatState

/** A first message a new chat offers: [description] is shown, [message] is sent to [model]. */
data class MessageSuggestion(val description: String, val message: String, val model: LLMPointer) {
  companion object {
    private val prompts = listOf(
      "Explain a concept in simple words" to "Explain dependency injection in simple words.",
      "Write a commit message" to "Write a short commit message for a change that fixes a typo in the README.",
      "Compare two approaches" to "Compare REST and gRPC for a service used by a desktop app.",
    )

    /** Every prompt for every model the AI service offers, or for the default model while none are known. */
    fun all(): List<MessageSuggestion> {
      val profiles = (ChatTransientStateEntity.singleOrNull()?.gatewayState as? AIGatewayVisibleState.Available)?.profiles
      return profiles.orEmpty().ifEmpty { listOf(NewChatState.DEFAULT.llm) }
        .flatMap { model -> prompts.map { (description, message) -> MessageSuggestion(description, message, model) } }
    }
  }
}
