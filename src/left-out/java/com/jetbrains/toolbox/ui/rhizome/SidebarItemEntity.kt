/*
 * Describes sidebar items that link display text and an optional icon to a screen id, all placed
 * AfterRecents when built with new. Text is serialized, while the icon, screen id and position are
 * transient; the unique screen id index backs find and the position index backs entities.
 */
package com.jetbrains.toolbox.ui.rhizome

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
    AfterRecents
  }

  companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, ::SidebarItemEntity) {
    private val textAttr = requiredValue("text", String.serializer())
    private val iconSourceAttr = optionalTransient<UiImage>("icon")
    private val screenToShowAttr = requiredTransient<String>("screenId", Indexing.UNIQUE)
    private val positionAttr = requiredTransient<PositionToDisplay>("position", Indexing.INDEXED)

    context(_: ChangeScope)
    /**
     * The expression body calls the lambda form of new on the entity type, so this overload does
     * not call itself.
     */
    fun new(text: String, image: UiImage?, screenId: String): SidebarItemEntity =
      new {
        it[textAttr] = text
        it[iconSourceAttr] = image
        it[screenToShowAttr] = screenId
        it[positionAttr] = PositionToDisplay.AfterRecents
      }

    fun entities(positionToDisplay: PositionToDisplay): Collection<SidebarItemEntity> =
      entities(positionAttr, positionToDisplay)

    /**
     * Returns null when no item has this screen id.
     */
    fun find(screenId: String): SidebarItemEntity? = entity(screenToShowAttr, screenId)
  }

  val text: String by textAttr
  val iconSource: UiImage? by iconSourceAttr
  val screen: String by screenToShowAttr
  private val position: PositionToDisplay by positionAttr
}
