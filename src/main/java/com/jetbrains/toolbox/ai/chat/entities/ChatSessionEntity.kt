/*
 * Models a chat session as a durable database entity holding its id, model pointer, optional
 * title, processing state and three timestamps, each backed by an attribute declared in the
 * companion. Creation and all mutators need a change scope, while withLoadedContent suspends and
 * opens its own changes. The three state transitions also stamp accessed and updated through
 * interaction. withLoadedContent leases a load marker by raising its count, waits until the marker
 * is done, hands the session's storage to the caller, and always lowers the count afterwards, so
 * each lease is paired with a release.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.rebase.shared
import fleet.kernel.rete.first
import fleet.kernel.rete.query

import kotlin.uuid.Uuid

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer

import org.tinylog.kotlin.Logger

class ChatSessionEntity(override val eid: Int) : Entity {

    val id: String by IdAttr
    val llm: LLMPointer by LlmAttr
    val title: String? by TitleAttr
    val state: ChatState by StateAttr
    private val accessed: Instant by AccessedAttr
    val updated: Instant by UpdatedAttr
    val created: Instant by CreatedAttr

    companion object : DurableEntityType<ChatSessionEntity>(
        ChatSessionEntity::class,
        ::ChatSessionEntity,
    ) {
        /**
         * The unique index is what lets findById resolve a session from its string id; new fills
         * it with a random UUID string.
         */
        private val IdAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
        private val LlmAttr = requiredValue("llm", LLMPointer.serializer())
        private val TitleAttr = optionalValue("title", String.serializer())
        private val StateAttr = requiredValue("state", ChatState.serializer())
        private val AccessedAttr = requiredValue("accessed", Instant.serializer())
        private val UpdatedAttr = requiredValue("updated", Instant.serializer())
        private val CreatedAttr = requiredValue("created", Instant.serializer())

        context(_: ChangeScope)
        fun new(
            llm: LLMPointer,
            state: ChatState = ChatState.Idle,
            accessed: Instant? = null,
            updated: Instant? = null,
            created: Instant? = null,
        ): ChatSessionEntity = shared {
            new {
                // Read once, so every timestamp left at its default gets the same instant: a
                // session created with no times given has equal accessed, updated and created
                // values, and its title stays unset.
                val now = WallClockEntity.now()
                it[IdAttr] = Uuid.random().toString()
                it[LlmAttr] = llm
                it[StateAttr] = state
                it[AccessedAttr] = accessed ?: now
                it[UpdatedAttr] = updated ?: now
                it[CreatedAttr] = created ?: now
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }
        }

        /**
         * Returns null when no session holds this id.
         */
        fun findById(id: String): ChatSessionEntity? {
            return ChatSessionEntity.IdAttr.entity(id)
        }
    }

    context(_: ChangeScope)
    fun setTitle(newTitle: String?) {
        this[TitleAttr] = newTitle
    }

    context(_: ChangeScope)
    fun changeLlm(newLlm: LLMPointer) {
        this[LlmAttr] = newLlm
    }

    context(_: ChangeScope)
    fun startProcessing() {
        this[StateAttr] = ChatState.Processing
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    fun goIdle() {
        this[StateAttr] = ChatState.Idle
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    fun startFunctionCalling() {
        this[StateAttr] = ChatState.FunctionsCalling
        interaction(accessed = true, updated = true)
    }

    context(_: ChangeScope)
    /**
     * Flags are OR-ed per attribute: interaction(isUserInteraction = true) stamps only accessed,
     * interaction(resetInactivityTimer = true) only updated, and a call with no arguments changes
     * nothing.
     */
    fun interaction(
        accessed: Boolean = false, updated: Boolean = false, created: Boolean = false,
        isUserInteraction: Boolean = false, resetInactivityTimer: Boolean = false, allowMakeMessageVisible: Boolean = false,
    ) {
        val now = WallClockEntity.now()
        if (accessed || isUserInteraction || allowMakeMessageVisible) this[AccessedAttr] = now
        if (updated || resetInactivityTimer) this[UpdatedAttr] = now
        if (created) this[CreatedAttr] = now
    }

    context(_: ChangeScope)
    fun createLoadMarker(): ChatLoadMarkerEntity {
        // Find-or-create, so repeated calls for the same session reuse one marker instead of
        // adding another.
        return ChatLoadMarkerEntity.find(this) ?: ChatLoadMarkerEntity.new(this)
    }

    // Retries until a marker that is not scheduled for unloading has been claimed.
    private suspend fun createLoadMarkerAndBumpCount(): ChatLoadMarkerEntity {
        while (true) {
            // A session with no marker yet also passes, since null != true, and the change below
            // then creates one.
            waitFor { ChatLoadMarkerEntity.find(this)?.unloadScheduled != true }
            val markerLease = change {
                val loadMarker = createLoadMarker()
                // The wait and this change are separate steps, so an unload may have been
                // scheduled in between; checking again here and returning null restarts the loop
                // instead of raising the count on a marker that is about to go away.
                if (loadMarker.unloadScheduled) {
                    return@change null
                }
                loadMarker.incrementCount()
                loadMarker
            }
            if (markerLease != null) {
                return markerLease
            }
        }
    }

    suspend fun <T> withLoadedContent(block: suspend (ChatStorageEntity) -> T): T? {
        val loadMarker = createLoadMarkerAndBumpCount()
        try {
            // Suspends until the marker reports done; the count is already raised at this point,
            // so the finally block must release it even if this wait is cancelled.
            query { loadMarker.isDone }.first { it }
            val storage = ChatStorageEntity.findFor(this)
            // Missing storage after loading finished is treated as a broken session: it is deleted
            // and null is returned, which callers cannot tell apart from a block that itself
            // returns null.
            return if (storage != null) {
                block(storage)
            } else {
                Logger.warn { "No storage loaded for chat session $id, deleting it" }
                change {
                    delete(this@ChatSessionEntity)
                }
                null
            }
        } finally {
            // If the caller is cancelled, the release must still run; without NonCancellable the
            // change could be cancelled too and the marker's count would stay raised.
            // Deleting the session, here or in another caller, also removes its marker, so then
            // there is no count left to release.
            withContext(NonCancellable) {
                change {
                    if (loadMarker.exists()) loadMarker.decrementCount()
                }
            }
        }
    }

    context(_: ChangeScope)
    fun setCurrent() {
        // Delegates to the common state entity and, like the other mutators, needs a change scope.
        ChatCommonStateEntity.setCurrentSession(this)
    }
}
