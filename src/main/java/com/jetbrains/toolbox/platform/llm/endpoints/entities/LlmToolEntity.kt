/*
 * Stores a durable LLM tool record with a name, an optional description and an enabled flag,
 * created through new inside a ChangeScope and a shared block. LlmFunctionInfoEntity entities
 * reference a tool, and their cascade-delete flag removes them when the tool is deleted.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class LlmToolEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<LlmToolEntity>(LlmToolEntity::class, ::LlmToolEntity) {
        private val nameAttr = requiredValue("name", String.serializer())
        private val descriptionAttr = optionalValue("description", String.serializer())
        private val enabledAttr = requiredValue("enabled", Boolean.serializer())

        context(_: ChangeScope)
        fun new(
            name: String,
            description: String? = null,
            enabled: Boolean = true,
        ): LlmToolEntity {
            return shared {
                new {
                    it[nameAttr] = name
                    it[enabledAttr] = enabled
                    // A null description leaves the optional attribute absent rather than stored.
                    if (description != null) {
                        it[descriptionAttr] = description
                    }
                }
            }
        }
    }

    val name: String by nameAttr

    /**
     * description and enabled are private, so outside code can read only name from an instance.
     */
    private val description: String? by descriptionAttr

    private val enabled: Boolean by enabledAttr
}
