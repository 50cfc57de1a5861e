/*
 * Stores each registered action as a rhizomedb entity with the action, its id and its optional
 * shortcut as transient attributes. register must run inside a change scope and creates a new
 * entity from the action. byId finds an entity through the unique identifier attribute and returns
 * null when no entity has that id.
 */
package com.jetbrains.toolbox.platform.actions.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.MenuShortcut

public class ActionEntity(
  override val eid: Int,
) : Entity {

  public val action: Action by ActionAttr

  private val identifier: ActionId by IdentifierAttr

  private val shortcut: MenuShortcut? by ShortcutAttr

  public companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    public val ActionAttr: Required<Action> = requiredTransient("action")

    public val IdentifierAttr: Required<ActionId> = requiredTransient("identifier", Indexing.UNIQUE)

    /**
     * Indexed, unlike the action attribute, so entities can be looked up by shortcut.
     */
    public val ShortcutAttr: Optional<MenuShortcut> = optionalTransient("shortcut", Indexing.INDEXED)

    context(_: ChangeScope)
    public fun register(action: Action) {
      ActionEntity.new {
        it[ActionAttr] = action
        it[IdentifierAttr] = action.id
        it[ShortcutAttr] = action.shortcut
      }
    }

    public fun byId(id: ActionId): ActionEntity? = IdentifierAttr.entities(id).firstOrNull()

  }
}
