/*
 * Models the sidebar's extra entries, each with a label, an optional icon, the id of the screen it
 * opens and a display position. new fills all four attributes and always sets the position to
 * AfterRecents. entities returns the items at a given position through the indexed position
 * attribute, and find looks up a single item by screen id through a unique index. Only the label
 * is declared with a serializer; the icon, screen id and position are transient attributes.
 */
package com.jetbrains.toolbox.ui.sidebar

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.ui.images.UiImage
import kotlinx.serialization.builtins.serializer

public class SidebarItemEntity(override val eid: EID) : Entity {
    public val text: String by textAttr

    public val iconSource: UiImage? by iconSourceAttr

    public val screen: String by screenToShowAttr

    /**
     * Private, so code outside reaches items by position only through the entities query.
     */
    private val position: PositionToDisplay by positionAttr

    public enum class PositionToDisplay {
        AfterRecents
    }

    public companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, ::SidebarItemEntity) {
        private val textAttr: Required<String> =
            requiredValue("text", String.serializer())

        private val iconSourceAttr: Optional<UiImage> = optionalTransient(
            "icon"
        )

        /**
         * The UNIQUE index allows at most one item per screen id, and find depends on that to
         * return a single entity.
         */
        private val screenToShowAttr: Required<String> =
            requiredTransient("screenId", Indexing.UNIQUE)

        /**
         * The INDEXED setting is what lets entities(positionToDisplay) look items up by position.
         */
        private val positionAttr: Required<PositionToDisplay> =
            requiredTransient("position", Indexing.INDEXED)

        context(_: ChangeScope)
        public fun new(text: String, image: UiImage?, screenId: String): SidebarItemEntity {
            return new {
                it.set(SidebarItemEntity.textAttr, text)
                it.set(SidebarItemEntity.iconSourceAttr, image)
                it.set(SidebarItemEntity.screenToShowAttr, screenId)
                // Always AfterRecents, the only constant PositionToDisplay declares.
                it.set(SidebarItemEntity.positionAttr, PositionToDisplay.AfterRecents)
            }
        }

        public fun entities(positionToDisplay: PositionToDisplay): Collection<SidebarItemEntity> {
            return entities(SidebarItemEntity.positionAttr, positionToDisplay)
        }

        public fun find(screenId: String): SidebarItemEntity? {
            // Returns null when no item is registered for the given screen id.
            return entity(SidebarItemEntity.screenToShowAttr, screenId)
        }
    }
}
