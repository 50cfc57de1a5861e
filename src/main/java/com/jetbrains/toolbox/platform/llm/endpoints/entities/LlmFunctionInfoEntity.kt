/*
 * Stores durable metadata for one function of an LLM tool: a name, an optional description, an
 * enabled flag and a required reference to the owning LlmToolEntity. Instances are created with
 * new inside a ChangeScope and a shared block, and the attributes are read back through delegated
 * properties. LlmFunctionEntity references one of these to pair a runtime function with its info.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class LlmFunctionInfoEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<LlmFunctionInfoEntity>(LlmFunctionInfoEntity::class, ::LlmFunctionInfoEntity) {
        private val nameAttr = requiredValue("name", String.serializer())
        private val descriptionAttr = optionalValue("description", String.serializer())
        private val enabledAttr = requiredValue("enabled", Boolean.serializer())
        /**
         * CASCADE_DELETE_BY ties this entity to its tool, so deleting the LlmToolEntity also
         * deletes its function infos.
         */
        private val toolRefAttr = requiredRef<LlmToolEntity>("tool", RefFlags.CASCADE_DELETE_BY)

        context(_: ChangeScope)
        fun new(
            group: LlmToolEntity,
            name: String,
            description: String? = null,
            enabled: Boolean = true,
        ): LlmFunctionInfoEntity {
            // Created inside shared, the same way LlmToolEntity.new creates tools.
            return shared {
                new {
                    it[nameAttr] = name
                    it[enabledAttr] = enabled
                    // A null description leaves the optional attribute unset, and the description
                    // property then reads back null.
                    if (description != null) {
                        it[descriptionAttr] = description
                    }
                    // The parameter is named group, but it supplies the tool reference.
                    it[toolRefAttr] = group
                }
            }
        }
    }

    val name: String by nameAttr

    val description: String? by descriptionAttr

    val enabled: Boolean by enabledAttr

    val tool: LlmToolEntity by toolRefAttr
}
