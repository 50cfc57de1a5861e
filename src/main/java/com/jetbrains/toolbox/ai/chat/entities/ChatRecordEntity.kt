package com.jetbrains.toolbox.ai.chat.entities

import ai.grazie.model.llm.chat.v5.LLMChatMessage
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer

import fleet.kernel.DurableEntityType

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * A chat as earlier versions stored it, whole, in one durable entity. Read only to migrate it into a
 * session and its storage, then deleted.
 */
class ChatRecordEntity(override val eid: Int) : Entity {

    val title: String by TitleAttr
    val llm: LLMPointer by LlmAttr
    val state: ChatState by StateAttr
    val accessed: Instant? by AccessedAttr
    val created: Instant? by CreatedAttr
    val updated: Instant? by UpdatedAttr
    val chat: LegacyChat by ChatAttr

    /** The messages of the legacy chat, in order. */
    @Serializable
    data class LegacyChat(val messages: List<LLMChatMessage> = emptyList())

    companion object : DurableEntityType<ChatRecordEntity>(ChatRecordEntity::class, ::ChatRecordEntity) {
        private val TitleAttr = requiredValue("title", String.serializer())
        private val LlmAttr = requiredValue("llm", LLMPointer.serializer())
        private val StateAttr = requiredValue("state", ChatState.serializer())
        private val AccessedAttr = optionalValue("accessed", Instant.serializer())
        private val CreatedAttr = optionalValue("created", Instant.serializer())
        private val UpdatedAttr = optionalValue("updated", Instant.serializer())
        private val ChatAttr = requiredValue("chat", LegacyChat.serializer())
    }
}
