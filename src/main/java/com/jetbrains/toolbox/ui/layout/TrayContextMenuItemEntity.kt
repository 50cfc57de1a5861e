/*
 * Holds one tray context menu entry as a database entity that pairs localizable label text with
 * the callback to run. Both are required transient attributes, and neither one has a default.
 */
package com.jetbrains.toolbox.ui.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.api.localization.LocalizableString

class TrayContextMenuItemEntity(override val eid: Int) : Entity {
  val text: LocalizableString by TextAttr

  val execute: () -> Unit by ExecuteAttr

  companion object : EntityType<TrayContextMenuItemEntity>(
    TrayContextMenuItemEntity::class,
    ::TrayContextMenuItemEntity
  ) {
    private val TextAttr = requiredTransient<LocalizableString>("text")

    /**
     * The attribute holds a Kotlin function value, so the entity carries behaviour as well as
     * data.
     */
    private val ExecuteAttr = requiredTransient<() -> Unit>("execute")
  }
}
