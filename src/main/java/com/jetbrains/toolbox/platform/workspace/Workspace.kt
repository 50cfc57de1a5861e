/*
 * Reads workspace entities from the database. A Workspace holds only its entity id, and each
 * property first looks up the entity's own WorkspaceEntityType and then reads that type's
 * attribute, so entities of different workspace subtypes share one view. The companion searches
 * every registered workspace type.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.toolbox.platform.image.internal.Image
import kotlin.time.Instant

class Workspace(override val eid: Int) : Entity {
    /**
     * Resolved again on each access; the cast throws ClassCastException if the entity's type is
     * not a WorkspaceEntityType.
     */
    private val type: WorkspaceEntityType
        get() = getRequired(Entity.Type) as WorkspaceEntityType

    val id: WorkspaceId get() = getRequired(type.idAttr)
    val title: String get() = getRequired(type.titleAttr)
    val icon: Image.IdImage? get() = getOptional(type.iconAttr)
    val lastModified: Instant? get() = getOptional(type.lastModifiedAttr)
    /**
     * Queried again on every access, so location and callers see the current roots.
     */
    val roots: Set<WorkspaceRootEntity> get() = WorkspaceRootEntity.findByWorkspace(this)
    /** Where the workspace lies: its first root's path, or null without roots. */
    val location: String? get() = roots.firstOrNull()?.path?.toString()

    companion object {
        // Recomputed on each call, so types registered after startup are included.
        private val allWorkspaceTypes: List<WorkspaceEntityType> get() =
            EntityType.all().filterIsInstance<WorkspaceEntityType>()

        fun all(): Collection<Workspace> =
            allWorkspaceTypes.flatMap { it.all() }

        // Types are tried in the order EntityType.all() returns them, and the first one holding an
        // entity with this id wins.
        fun findById(id: WorkspaceId): Workspace? =
            allWorkspaceTypes.firstNotNullOfOrNull { entity(it.idAttr, id) }
    }
}
