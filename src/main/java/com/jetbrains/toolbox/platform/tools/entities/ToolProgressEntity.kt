/*
 * Holds progress state as a database entity: a title, an optional description, cancel and pause
 * flags, and a ProgressValue. new creates it with no description, both flags false and an
 * Indefinite value unless told otherwise. update rewrites all five attributes and updateValue
 * rewrites only the value, and each of them runs inside a ChangeScope.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString

class ToolProgressEntity(override val eid: Int) : Entity {
    companion object: EntityType<ToolProgressEntity>(ToolProgressEntity::class, ::ToolProgressEntity) {
        private val titleAttr = requiredTransient<LocalizableString>("title")

        private val descriptionAttr = optionalTransient<LocalizableString>("description")

        private val isCancellableAttr = requiredTransient<Boolean>("isCancellable")

        private val isPausableAttr = requiredTransient<Boolean>("isPausable")

        private val valueAttr = requiredTransient<ProgressValue>("value")

        context(_: ChangeScope)
        fun new(
            title: LocalizableString,
            description: LocalizableString? = null,
            isCancellable: Boolean = false,
            isPausable: Boolean = false,
            value: ProgressValue = ProgressValue.Indefinite,
        ): ToolProgressEntity  {
            return new {
                it[titleAttr] = title
                it[descriptionAttr] = description
                it[isCancellableAttr] = isCancellable
                it[isPausableAttr] = isPausable
                it[valueAttr] = value
            }
        }
    }

    val title by titleAttr

    private val description by descriptionAttr

    val isCancellable by isCancellableAttr

    private val isPausable by isPausableAttr

    val value by valueAttr

    context(_: ChangeScope)
    /**
     * Overwrites every attribute, and any parameter left out falls back to its default. So calling
     * update(title) clears a previously set description, resets value to Indefinite and sets both
     * flags to false.
     */
    fun update(
        title: LocalizableString,
        description: LocalizableString? = null,
        isCancellable: Boolean = false,
        isPausable: Boolean = false,
        value: ProgressValue = ProgressValue.Indefinite,
    ) {
        this[titleAttr] = title
        this[descriptionAttr] = description
        this[isCancellableAttr] = isCancellable
        this[isPausableAttr] = isPausable
        this[valueAttr] = value
    }

    context(_: ChangeScope)
    /**
     * Changes only the value, so title, description and flags stay as last set, unlike update.
     */
    fun updateValue(value: ProgressValue) {
        this[valueAttr] = value
    }
}
