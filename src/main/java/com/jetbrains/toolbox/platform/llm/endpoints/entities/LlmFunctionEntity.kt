/*
 * Links a runtime LlmFunction object to a string id and to its durable LlmFunctionInfoEntity in
 * the entity database. Callers create one with new inside a ChangeScope, look it up later by id
 * with findForId, and run the function through call, which hands the JSON parameters to the held
 * instance. The function object sits in a transient attribute, while the id and the info reference
 * are ordinary attribute values.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/**
 * Entity holding a runtime [LlmFunction].
 *
 * This entity is system-local: it is not persisted.
 */
class LlmFunctionEntity(override val eid: EID) : Entity {
    companion object : EntityType<LlmFunctionEntity>(LlmFunctionEntity::class, ::LlmFunctionEntity) {
        /**
         * The UNIQUE index lets findForId resolve an id to at most one entity.
         */
        private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
        /**
         * The UNIQUE flag lets each info entity back at most one function entity, and
         * CASCADE_DELETE_BY removes this entity when the referenced info is deleted.
         */
        private val infoRefAttr = requiredRef<LlmFunctionInfoEntity>("info", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        // Associated runtime [LlmFunction] instance.
        private val functionAttr = requiredTransient<LlmFunction>("function")

        context(_: ChangeScope)
        /**
         * Takes its ChangeScope from the context and sets all three required attributes in one new
         * block. It returns nothing, so callers fetch the entity later by id.
         */
        fun new(id: String, function: LlmFunction, info: LlmFunctionInfoEntity) {
            new {
                it[idAttr] = id
                it[infoRefAttr] = info
                it[functionAttr] = function
            }
        }

        /**
         * Returns null when no entity carries the given id.
         */
        fun findForId(id: String): LlmFunctionEntity? {
            return idAttr.entity(id)
        }
    }

    val id: String by idAttr
    val info: LlmFunctionInfoEntity by infoRefAttr

    val function: LlmFunction by functionAttr

    /**
     * Passes paramsJSON unchanged to the held LlmFunction and returns its result as is, including
     * null.
     */
    suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess? {
        return function.call(paramsJSON)
    }
}
