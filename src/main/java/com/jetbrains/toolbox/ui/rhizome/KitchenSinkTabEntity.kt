/*
 * Defines a durable tab entity with a name, a reference to any content entity, and a layout type.
 * Type is serializable so it can be stored as an attribute value, and Basic stores its padding
 * through PaddingValuesSerializer. create must run within a ChangeScope.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.foundation.layout.PaddingValues

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.ui.rhizome.serialization.PaddingValuesSerializer

import fleet.kernel.DurableEntityType

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

class KitchenSinkTabEntity(override val eid: Int) : Entity {
    val name: String by NameAttr
    val content: Entity by ContentAttr
    val type: Type by TypeAttr

    @Serializable
    sealed interface Type {
        @Serializable
        object Fill : Type
        @Serializable
        data class Basic(@Serializable(with = PaddingValuesSerializer::class) val paddingValues: PaddingValues) : Type
    }

    companion object : DurableEntityType<KitchenSinkTabEntity>(
        KitchenSinkTabEntity::class,
        ::KitchenSinkTabEntity
    ) {
        private val NameAttr = requiredValue("name", String.serializer())
        private val ContentAttr = requiredRef<Entity>("content")
        private val TypeAttr = requiredValue("type", Type.serializer())

        context(_: ChangeScope)
        fun create(
            name: String,
            content: Entity,
            type: Type = Type.Fill,
        ): KitchenSinkTabEntity = new {
            // All three attributes are declared required, so the new block sets each one.
            it[NameAttr] = name
            it[ContentAttr] = content
            it[TypeAttr] = type
        }
    }
}
