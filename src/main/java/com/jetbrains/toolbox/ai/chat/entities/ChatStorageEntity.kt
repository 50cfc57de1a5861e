/*
 * Stores the messages of one chat session in a durable entity, keyed uniquely by the session id
 * and persisted under a per-session storage key. Messages are held as an unordered set of values.
 * The `messages` getter sorts them by `order`, and each append uses the current list size as the
 * next order. An update removes the old value and adds a new one. `appendUserMessage` and `stop`
 * delete this storage when the session is gone, and most mutators report activity to the session
 * to reset its inactivity timer.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.add
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.remove
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionInfo
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import fleet.kernel.rebase.shared

import kotlinx.serialization.builtins.serializer

import org.tinylog.kotlin.Logger

/**
 * Separate entity keeping the messages of a chat session.
 *
 * There is one entity per [com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity].
 */
class ChatStorageEntity(override val eid: Int) : Entity {
    companion object : DurableEntityType<ChatStorageEntity>(ChatStorageEntity::class, ::ChatStorageEntity) {
        /**
         * The unique index lets `findFor` resolve at most one storage entity from a session id.
         */
        private val SessionIdAttr = requiredValue("sessionId", String.serializer(), Indexing.UNIQUE)
        /**
         * Values carry no order of their own here; the `messages` getter sorts them by each
         * message's `order`.
         */
        private val MessagesAttr = manyValues("messages", ChatMessage.serializer())

        context(_: ChangeScope)
        /**
         * The storage key follows the session id, e.g. session "abc" is persisted under
         * "ai-chat-abc".
         */
        fun new(session: ChatSessionEntity): ChatStorageEntity = shared {
            new {
                it[SessionIdAttr] = session.id
                it[Durable.storageKeyAttr] = storageKeyForSession(session)
            }
        }

        fun findFor(session: ChatSessionEntity): ChatStorageEntity? {
            return entity(SessionIdAttr, session.id)
        }

        fun findFor(sessionId: String): ChatStorageEntity? {
            return entity(SessionIdAttr, sessionId)
        }

        fun storageKeyForSessionId(sessionId: String): StorageKey = StorageKey("ai-chat-${sessionId}")

        fun storageKeyForSession(session: ChatSessionEntity): StorageKey = storageKeyForSessionId(session.id)
    }

    /**
     * Null once no session with the stored id exists; `appendUserMessage` and `stop` then delete
     * this storage.
     */
    val session: ChatSessionEntity?
        get() = ChatSessionEntity.findById(getRequired(SessionIdAttr))

    val messages: List<ChatMessage>
        get() = getMany(MessagesAttr).sortedBy{ it.order }

    context(_: ChangeScope)
    fun appendUserMessage(text: String) {
        val session = session
        if (session == null) {
            delete()
            return
        }

        // A reply still streaming is first turned into completed messages, so the new user text
        // follows it. With orders 0..2 present, the user message gets 3.
        if (session.state == ChatState.Processing) {
            this@ChatStorageEntity.assistantProgressDone()
        }
        add(MessagesAttr, ChatMessage.User(messages.size,text))
        session.startProcessing()
        session.interaction(
            isUserInteraction = true,
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    fun stop() {
        val session = session
        if (session == null) {
            delete()
            return
        }

        // Finalizes every in-progress message before the session goes idle.
        this@ChatStorageEntity.assistantProgressDone()
        session.goIdle()
        session.interaction(
            isUserInteraction = true,
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    fun appendRawMessage(builder: (ordinal: Int) -> ChatMessage) {
        // The builder gets the current count as its ordinal, e.g. 3 after messages 0, 1 and 2.
        val newMessageId = messages.size
        add(MessagesAttr, builder(newMessageId))
    }

    context(_: ChangeScope)
    fun updateAssistantInProgressResponse(newText: String, speed: TextGenerationSpeed) {
        // Only a trailing in-progress message is replaced. Removing it before counting reuses its
        // order: with 0..4 and 4 in progress, the new text gets order 4 again.
        val tip = messages.lastOrNull()
        if (tip is ChatMessage.AssistantInProgress) {
            remove(MessagesAttr, tip)
        }
        val newMessageId = messages.size
        add(MessagesAttr, ChatMessage.AssistantInProgress(newMessageId, newText, speed))
        session?.interaction(
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    fun updateAssistantInProgressFunctionCall(content: String, name: String?, externalId: String?) {
        // A non-null name starts a new function call. Null means a streamed chunk to append to the
        // last message, which must be a `FunctionCall`.
        if (name != null) {
            val function = LlmFunctionEntity.findForId(name)
            // Falls back to the raw name when no registered function has that id.
            val functionInfo = function?.let { FunctionInfo(it.info.name, it.info.tool.name) } ?: FunctionInfo(name)
            add(MessagesAttr, ChatMessage.FunctionCall(messages.size, externalId, name, content, functionInfo))
        }
        else {
            val oldMessage = messages.lastOrNull() as? ChatMessage.FunctionCall
            if (oldMessage == null) {
                Logger.warn { "Can't update assistant tool call, no tool call in the chat" }
                return
            }
            remove(MessagesAttr, oldMessage)
            // `copy` keeps the order, so the grown call stays in place.
            val message = oldMessage.copy(text = oldMessage.text + content)
            add(MessagesAttr, message)
        }

        session?.interaction(
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    fun assistantProgressDone() {
        // Walks the list taken before any change. Every in-progress message, not only the last,
        // becomes completed with its order and text kept.
        messages.forEach { tip ->
            if (tip is ChatMessage.AssistantInProgress) {
                val text = tip.text
                val order = tip.order
                remove(MessagesAttr, tip)
                add(MessagesAttr, ChatMessage.AssistantCompleted(order, text))
            }
        }
        session?.interaction(
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    fun updateLastResponseOrCreateNew(functionId: String, 
                                          update: (ChatMessage.FunctionResponse) -> ChatMessage.FunctionResponse,
                                          createNew: (ordinal: Int) -> ChatMessage.FunctionResponse) {
        // Trailing interactive requests are skipped, so a response followed by pending requests
        // can still be updated. A match on `functionId` replaces it; otherwise a new response gets
        // order equal to the count.
        val lastResponse = messages.dropLastWhile { it is ChatMessage.FunctionInteractiveRequest }.lastOrNull() as? ChatMessage.FunctionResponse
        if (lastResponse?.functionId == functionId) {
            remove(MessagesAttr, lastResponse)
            add(MessagesAttr, update(lastResponse))
        }
        else {
            add(MessagesAttr, createNew(messages.size))            
        }
        session?.interaction(
            resetInactivityTimer = true,
        )
    }

    context(_: ChangeScope)
    /**
     * Orders come from `newMessages` as given, and no activity is reported to the session.
     */
    fun replaceMessages(newMessages: List<ChatMessage>) {
        messages.forEach {
            remove(MessagesAttr, it)
        }
        newMessages.forEach {
            add(MessagesAttr, it)
        }
    }

    context(_: ChangeScope)
    fun updateInteractiveRequest(requestId: String, 
                                     updater: (ChatMessage.FunctionInteractiveRequest) -> ChatMessage.FunctionInteractiveRequest) {        
        // Takes the latest request with this id; nothing happens when none matches.
        val lastResponse = messages.lastOrNull { (it as? ChatMessage.FunctionInteractiveRequest)?.id == requestId } as? ChatMessage.FunctionInteractiveRequest
        if (lastResponse != null) {
            remove(MessagesAttr, lastResponse)
            val newMessage = updater(lastResponse)
            // The old order is forced back, so the updater cannot move the request in the list.
            add(MessagesAttr, newMessage.copy(order = lastResponse.order))
        }
    }
}
