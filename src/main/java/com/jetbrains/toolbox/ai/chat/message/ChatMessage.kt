package com.jetbrains.toolbox.ai.chat.message

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import kotlinx.serialization.Serializable

/** One stored entry of a chat session; [order] is its place in the chat. */
@Serializable
sealed interface ChatMessage {
    val order: Int

    /** The older stored form, converted to [User] or [AssistantCompleted] on migration. */
    @Serializable
    data class Simple(override val order: Int, val type: ChatMessageType, val text: String) : ChatMessage

    @Serializable
    data class User(override val order: Int, val text: String) : ChatMessage

    @Serializable
    data class System(override val order: Int, val text: String) : ChatMessage

    @Serializable
    data class AssistantInProgress(
        override val order: Int,
        val text: String,
        val generationSpeed: TextGenerationSpeed,
    ) : ChatMessage

    @Serializable
    data class AssistantCompleted(override val order: Int, val text: String) : ChatMessage

    /** A call the assistant asks for; [text] holds its arguments as streamed so far. */
    @Serializable
    data class FunctionCall(
        override val order: Int,
        val externalId: String? = null,
        val functionId: String,
        val text: String,
        val info: FunctionInfo,
    ) : ChatMessage

    @Serializable
    data class FunctionResponse(
        override val order: Int,
        val externalId: String? = null,
        val functionId: String,
        val state: FunctionResponseEvent,
        val isEmpty: Boolean = false,
    ) : ChatMessage {
        /** Done once the function gave a result, failed, or returned nothing. */
        val completed: Boolean
            get() = isEmpty || state is FunctionResponseEvent.TextResponseEvent || state is FunctionResponseEvent.FailureEvent
    }

    @Serializable
    data class FunctionInteractiveRequest(
        override val order: Int,
        val id: String,
        val message: String,
        val state: InteractiveRequestState,
    ) : ChatMessage
}

@Serializable
enum class ChatMessageType { User, Assistant, System }

/** Name of a called function and the group it belongs to, if any. */
@Serializable
data class FunctionInfo(val name: String, val group: String? = null)

/** The latest state of a function call's response. */
@Serializable
sealed interface FunctionResponseEvent {
    @Serializable
    data object EmptyResponse : FunctionResponseEvent

    @Serializable
    data class TextResponseEvent(val text: String) : FunctionResponseEvent

    @Serializable
    data class ProgressBarEvent(val progress: Float) : FunctionResponseEvent

    @Serializable
    data class FailureEvent(val message: String) : FunctionResponseEvent
}
