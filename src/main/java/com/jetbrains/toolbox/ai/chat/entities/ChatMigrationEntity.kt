/*
 * Keeps one durable record of whether the chat migration has run, and creates it on first use.
 * `ensureChatMigration` returns the existing entity or makes a shared one with done set to false
 * under the toolbox storage key. `markMigrationDone` goes through it, so it works before any
 * record exists; both need a `ChangeScope`.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

import kotlinx.serialization.builtins.serializer

/**
 * Single entity marking whether the chat migration was performed.
 */
class ChatMigrationEntity(override val eid: Int) : Entity {
    companion object : DurableEntityType<ChatMigrationEntity>(ChatMigrationEntity::class, ::ChatMigrationEntity) {
        private val DoneAttr = requiredValue("done", Boolean.serializer())

        context(_: ChangeScope)
        fun ensureChatMigration(): ChatMigrationEntity {
            // `singleOrNull` gives null until the first call creates the record inside a shared
            // block.
            return singleOrNull() ?: shared {
                new { 
                    it[DoneAttr] = false
                    it[Durable.storageKeyAttr] = toolboxStorageKey
                }
            }
        }

        context(_: ChangeScope)
        fun markMigrationDone() {
            ensureChatMigration()[DoneAttr] = true
        }
    }

    val done: Boolean by DoneAttr
}
