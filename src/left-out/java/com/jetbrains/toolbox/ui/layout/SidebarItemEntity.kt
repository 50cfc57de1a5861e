/*
 * Defines sidebar items, each linking a label and an optional icon to a screen id, created through
 * new and looked up either by screen id or by display position. Only the text is serialized; the
 * icon, screen id and position are transient attributes.
 */
package com.jetbrains.toolbox.ui.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.ui.images.UiImage
import kotlinx.serialization.builtins.serializer

class SidebarItemEntity(override val eid: EID) : Entity {
    enum class PositionToDisplay {
        AfterRecents,
    }

    val text: String by textAttr
    val iconSource: UiImage? by iconSourceAttr
    val screen: String by screenToShowAttr
    private val position: PositionToDisplay by positionAttr

    companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, ::SidebarItemEntity) {
        private val textAttr = requiredValue("text", String.serializer())
        private val iconSourceAttr = optionalTransient<UiImage>("icon")
        /**
         * Unique indexing on the screen id lets find resolve a screen id to one entity.
         */
        private val screenToShowAttr = requiredTransient<String>("screenId", Indexing.UNIQUE)
        /**
         * Indexed so entities can query all items that share a position.
         */
        private val positionAttr = requiredTransient<PositionToDisplay>("position", Indexing.INDEXED)

        context(_: ChangeScope)
        fun new(text: String, image: UiImage?, screenId: String): SidebarItemEntity {
            // This calls the entity type's builder overload that takes a lambda, not the
            // three-argument new, so it does not recurse.
            return SidebarItemEntity.new {
                it[textAttr] = text
                it[iconSourceAttr] = image
                it[screenToShowAttr] = screenId
                // Every item made here is placed AfterRecents, the only PositionToDisplay value.
                it[positionAttr] = PositionToDisplay.AfterRecents
            }
        }

        fun entities(positionToDisplay: PositionToDisplay): Collection<SidebarItemEntity> {
            return positionAttr.entities(positionToDisplay)
        }

        fun find(screenId: String): SidebarItemEntity? {
            return screenToShowAttr.entity(screenId)
        }
    }
}
