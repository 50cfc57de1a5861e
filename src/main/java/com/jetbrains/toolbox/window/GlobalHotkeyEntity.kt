/*
 * Represents a global hotkey as a rhizomedb entity that holds a shortcut string, a FusEnums action
 * entry and a callback. The companion's new sets all three attributes inside a ChangeScope, and
 * the read-only properties below delegate to those attributes.
 */
package com.jetbrains.toolbox.window

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.serialization.builtins.serializer

class GlobalHotkeyEntity(override val eid: Int) : Entity {
  companion object : EntityType<GlobalHotkeyEntity>(
    GlobalHotkeyEntity::class, ::GlobalHotkeyEntity) {
    /**
     * All three required attributes are set in the creation block, so every hotkey gets a value
     * for each one.
     */
    fun new(scope: ChangeScope, shortcut: String, fusEntry: FusEnums.GlobalShortcutActions,
            callback: () -> Unit): GlobalHotkeyEntity = new(scope) {
      it.set(shortcutAttribute, shortcut)
      it.set(fusEntryAttribute, fusEntry)
      it.set(callbackAttribute, callback)
    }

    private val shortcutAttribute: Attributes<GlobalHotkeyEntity>.Required<String> =
      requiredValue("shortcut", String.serializer())
    /**
     * Unlike the shortcut, these transient attributes are declared without a serializer.
     */
    private val fusEntryAttribute = requiredTransient<FusEnums.GlobalShortcutActions>("fusEntry")
    private val callbackAttribute = requiredTransient<() -> Unit>("callback")
  }

  val shortcut: String by shortcutAttribute

  val fusEntry: FusEnums.GlobalShortcutActions by fusEntryAttribute

  val callback: () -> Unit by callbackAttribute
}
