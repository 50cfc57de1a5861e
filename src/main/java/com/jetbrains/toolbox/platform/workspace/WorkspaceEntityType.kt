/*
 * Base class for durable workspace entity types. Each subclass is registered under its qualified
 * class name and builds Workspace views through the ::Workspace constructor. It declares the id,
 * title, icon and lastModified attributes that Workspace reads back through its type property.
 * Subclasses call fill inside an entity builder to set all four attributes in one step.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.platform.image.internal.IdImageSerializer
import com.jetbrains.toolbox.platform.image.internal.Image
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

/**
 * Anonymous and local classes have no qualified name, so passing one makes checkNotNull throw
 * IllegalStateException while the type is being constructed.
 */
abstract class WorkspaceEntityType(
    clazz: KClass<out WorkspaceEntityType>
) : DurableEntityType<Workspace>(
    checkNotNull(clazz.qualifiedName) {
        "$clazz does not have a qualified name"
    },
    "",
    ::Workspace
) {
    // The UNIQUE index lets Workspace.findById look up an entity directly by its id within each
    // type.
    val idAttr: Required<WorkspaceId> = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE)
    internal val titleAttr: Required<String> = requiredValue("title",String.serializer())
    internal val iconAttr: Optional<Image.IdImage> = optionalValue("icon", IdImageSerializer)
    internal val lastModifiedAttr: Optional<Instant> = optionalValue("lastModified", Instant.serializer())

    // If no id is given, a new version 7 UUID, which is ordered by time, is generated. A null icon
    // or lastModified is still passed to set for those optional attributes.
    protected fun EntityBuilder.Target<Workspace>.fill(
        id: WorkspaceId = WorkspaceId(Uuid.generateV7()),
        title: String,
        icon: Image.IdImage? = null,
        lastModified: Instant? = null
    ) {
        set(idAttr, id)
        set(titleAttr, title)
        set(iconAttr, icon)
        set(lastModifiedAttr, lastModified)
    }
}
