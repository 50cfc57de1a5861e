package com.jetbrains.toolbox.ai.chat.state

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import kotlinx.serialization.Serializable

/** What the chat window shows: a new chat, a chat being loaded, or an open chat. */
sealed interface CurrentChatState {
    val llm: LLMPointer
}

/** A chat not started yet, with the model its first message will use. */
@Serializable
data class NewChatState(override val llm: LLMPointer) : CurrentChatState {
    companion object {
        val DEFAULT = NewChatState(LLMPointer("openai-gpt-4o", "GPT-4o", LLMProvider("openai", "OpenAI")))
    }
}

/** A stored chat whose messages are still loading. */
data class LoadingChatState(val session: ChatSessionEntity) : CurrentChatState {
    override val llm: LLMPointer get() = session.llm
}

/** An open chat. */
data class ExistingChatState(val session: ChatSessionEntity) : CurrentChatState {
    override val llm: LLMPointer get() = session.llm
}

/** Whether the AI gateway can be used, as the chat window shows it; [Available] lists its models. */
@Serializable
sealed interface AIGatewayVisibleState {
    @Serializable
    data object Loading : AIGatewayVisibleState

    @Serializable
    data class Unavailable(val message: String) : AIGatewayVisibleState

    @Serializable
    data class Available(val profiles: List<LLMPointer>) : AIGatewayVisibleState
}
