/*
 * Keeps each widget section's display state as a durable Rhizome entity, and the unique index on
 * sectionId allows at most one entity per section. Reads go through attribute-delegated
 * properties, while every mutator needs an enclosing ChangeScope. The companion creates entities,
 * finds them by id and builds listings. Visible slots are sorted by position and hidden slots are
 * unsorted. The registered variants additionally require a WidgetSectionEntity for the id and
 * effectiveEnabled.
 */
package com.jetbrains.toolbox.ui.widget.state

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class WidgetSectionStateEntity(override val eid: Int) : Entity {
    val sectionId: SectionId by sectionIdAttr
    val visible: Boolean by visibleAttr
    val visiblePosition: Int by visiblePositionAttr

    // Absent means the slot is still eligible for auto-promotion;
    // freezeAutoPromote stores false.
    private val autoPromoteRaw: Boolean? by autoPromoteAttr
    /**
     * An entity that never had freezeAutoPromote called reads true here, and after that call it
     * reads false.
     */
    val autoPromote: Boolean get() = autoPromoteRaw ?: true

    // Absent means enabled; false drops the slot out of the registered listings below.
    private val enabledRaw: Boolean? by enabledAttr
    val enabled: Boolean get() = enabledRaw ?: true

    // Absent means allowed by the external policy.
    private val allowedByExternalPolicyRaw: Boolean? by allowedByExternalPolicyAttr
    val allowedByExternalPolicy: Boolean get() = allowedByExternalPolicyRaw ?: true

    /**
     * Both flags must hold, so enabled=true with the policy flag stored as false yields false.
     */
    val effectiveEnabled: Boolean get() = enabled && allowedByExternalPolicy

    context(_: ChangeScope)
    fun show() {
        this[visibleAttr] = true
    }

    context(_: ChangeScope)
    fun hide() {
        this[visibleAttr] = false
    }

    context(_: ChangeScope)
    /**
     * Only this slot's position is written and other slots keep their values, so two slots can
     * share a position. orderedVisible then keeps them in the order all() returns them, because
     * sortedBy is stable.
     */
    fun reorder(newPosition: Int) {
        this[visiblePositionAttr] = newPosition
    }

    context(_: ChangeScope)
    fun freezeAutoPromote() {
        this[autoPromoteAttr] = false
    }

    context(_: ChangeScope)
    fun setEnabled(value: Boolean) {
        this[enabledAttr] = value
    }

    context(_: ChangeScope)
    fun setAllowedByExternalPolicy(value: Boolean) {
        this[allowedByExternalPolicyAttr] = value
    }

    companion object : DurableEntityType<WidgetSectionStateEntity>(
        WidgetSectionStateEntity::class, ::WidgetSectionStateEntity
    ) {
        /**
         * The UNIQUE index is what lets find resolve a section id through entity() to at most one
         * slot.
         */
        private val sectionIdAttr = requiredValue("sectionId", SectionId.serializer(), Indexing.UNIQUE)
        private val visibleAttr = requiredValue("visible", Boolean.serializer()) { false }
        private val visiblePositionAttr = requiredValue("visiblePosition", Int.serializer())
        private val autoPromoteAttr = optionalValue("autoPromote", Boolean.serializer())
        private val enabledAttr = optionalValue("enabled", Boolean.serializer())
        private val allowedByExternalPolicyAttr = optionalValue("allowedByExternalPolicy", Boolean.serializer())

        context(_: ChangeScope)
        /**
         * A new slot starts hidden at position 0 with the three optional flags absent, so
         * autoPromote, enabled and allowedByExternalPolicy all read true until set.
         */
        fun create(sectionId: SectionId): WidgetSectionStateEntity {
            return new {
                it[sectionIdAttr] = sectionId
                it[visibleAttr] = false
                it[visiblePositionAttr] = 0
                // Store the entity under the toolbox durable storage key.
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }
        }

        fun find(sectionId: SectionId): WidgetSectionStateEntity? {
            return entity(sectionIdAttr, sectionId)
        }

        fun orderedVisible(): List<WidgetSectionStateEntity> {
            // For example, visible slots at positions 3 and 1 come back as 1 then 3, and hidden
            // slots are excluded whatever their position.
            return all().filter { it.visible }.sortedBy { it.visiblePosition }
        }

        fun hidden(): List<WidgetSectionStateEntity> {
            return all().filter { !it.visible }
        }

        // Keeps only slots whose section is registered and which are effectively enabled.
        fun orderedVisibleRegistered(): List<WidgetSectionStateEntity> {
            // A slot whose section has no WidgetSectionEntity is dropped even if it is visible and
            // enabled.
            return orderedVisible().filter { WidgetSectionEntity.forId(it.sectionId) != null && it.effectiveEnabled }
        }

        fun hiddenRegistered(): List<WidgetSectionStateEntity> {
            return hidden().filter { WidgetSectionEntity.forId(it.sectionId) != null && it.effectiveEnabled }
        }
    }

    override fun toString(): String {
        return "WidgetSectionStateEntity(eid=$eid)"
    }

    override fun hashCode(): Int {
        return eid.hashCode()
    }

    /**
     * Equality and hashCode depend only on eid, so two instances wrapping the same entity id are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WidgetSectionStateEntity) {
            return false
        }
        return eid == other.eid
    }
}
