/*
 * Keeps one durable chat UI state entity that stores the selected session, whether the AI service
 * is available and whether the history sidebar is expanded. Each setter first calls
 * ensureChatStateExists, so the entity is created lazily inside the caller's ChangeScope. It is
 * created inside a shared block with both flags false.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

import kotlinx.serialization.builtins.serializer

class ChatCommonStateEntity(override val eid: EID) : Entity {

    val currentSession by CurrentSessionAttr

    val aiServiceAvailable by AiServiceAvailableAttr

    val historySidebarExpanded by HistorySidebarExpandedAttr

    companion object : DurableEntityType<ChatCommonStateEntity>(ChatCommonStateEntity::class, 1, ::ChatCommonStateEntity) {

        /**
         * Optional reference, so a null value means no session is selected.
         */
        private val CurrentSessionAttr = optionalRef<ChatSessionEntity>("currentSession")
        private val HistorySidebarExpandedAttr = requiredValue("historySidebar", Boolean.serializer())
        private val AiServiceAvailableAttr = requiredValue("aiServiceAvailable", Boolean.serializer())

        context(_: ChangeScope)
        /**
         * Returns the existing entity if there is one; otherwise it creates it with the flags set,
         * because both flags are required values, and with the toolbox storage key.
         */
        fun ensureChatStateExists(): ChatCommonStateEntity {
            return ChatCommonStateEntity.singleOrNull() ?: shared {
                ChatCommonStateEntity.new {
                    it[HistorySidebarExpandedAttr] = false
                    it[AiServiceAvailableAttr] = false
                    it[Durable.storageKeyAttr] = toolboxStorageKey
                }
            }
        }

        context(_: ChangeScope)
        /**
         * Null clears the selection. A non-null session is stored first and then gets
         * interaction(allowMakeMessageVisible = true).
         */
        fun setCurrentSession(session: ChatSessionEntity?) {
            val state = ensureChatStateExists()
            state[CurrentSessionAttr] = session
            session?.interaction(allowMakeMessageVisible = true)
        }

        context(_: ChangeScope)
        fun toggleHistorySidebar() {
            val state = ensureChatStateExists()
            // Inverts the stored flag, so on a fresh entity the first call turns false into true
            // and a second call turns it back to false.
            state[HistorySidebarExpandedAttr] = !state[HistorySidebarExpandedAttr]
        }

        context(_: ChangeScope)
        fun setAiServiceAvailable(available: Boolean) {
            val state = ensureChatStateExists()
            state[AiServiceAvailableAttr] = available
        }
    }
}
