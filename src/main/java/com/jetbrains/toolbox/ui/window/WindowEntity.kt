/*
 * Keeps each window as a database entity found by a unique WindowId. The id and primary flag are
 * serialized, while info, composable content, visibility and focus are transient, and minimization
 * lives in a separate referenced state entity. Every write needs a ChangeScope, and showAndFocus
 * opens its own change block to un-minimize, show and queue a focus request together.
 * RhizomeListeners hooks an AWT listener that copies window activation into the focused flag.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.WindowScope
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import fleet.kernel.change
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.serialization.builtins.serializer
import org.tinylog.kotlin.Logger

class WindowEntity(override val eid: Int) : Entity {
  val id by idAttr
  val state by stateAttr
  val content by contentAttr

  internal val info by infoAttr
  val isVisible by visibleAttr
  val isFocused by focusedAttr
  /**
   * Reads through the referenced state entity, so setMinimized writes there rather than on this
   * entity.
   */
  val isMinimized get() = state.isMinimized
  val isPrimary by primaryAttr

  fun setVisible(scope: ChangeScope, visible: Boolean) = with(scope) { this@WindowEntity[visibleAttr] = visible }
  internal fun setFocused(scope: ChangeScope, focused: Boolean) = with(scope) { this@WindowEntity[focusedAttr] = focused }
  fun setMinimized(scope: ChangeScope, minimized: Boolean) = state.setMinimized(scope, minimized)

  fun requestFocus(scope: ChangeScope) {
    // Leaves the focused flag untouched; only setFocused writes it, from the AWT listener.
    WindowFocusRequestEntity.createRequest(scope, this)
  }

  /**
   * The window is un-minimized before it is shown, and all three writes happen in one change
   * block.
   */
  suspend fun showAndFocus() {
    change {
      state.setMinimized(this, false)
      setVisible(this, true)
      requestFocus(this)
    }
  }

  companion object : EntityType<WindowEntity>({ WindowEntity(it) }) {
    // UNIQUE indexing is what lets getOrNull find a window by id.
    private val idAttr = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val stateAttr = requiredRef<WindowStateEntity>("state")
    private val infoAttr = requiredTransient<WindowInfo>("info")
    private val contentAttr = requiredTransient<@Composable (WindowScope, WindowEntity) -> Unit>("content")
    private val visibleAttr = requiredTransient<Boolean>("visible")
    private val focusedAttr = requiredTransient<Boolean>("focused")
    private val primaryAttr = requiredValue("primary", Boolean.serializer())

    // Returns null when no entity carries this id.
    fun getOrNull(id: WindowId): WindowEntity? = entity(idAttr, id)

    internal fun create(
      scope: ChangeScope,
      id: WindowId,
      info: WindowInfo,
      stateEntity: WindowStateEntity,
      initialVisible: Boolean,
      primary: Boolean,
      content: @Composable (WindowScope, WindowEntity) -> Unit
    ) = with(scope) {
      new {
        it[idAttr] = id
        it[infoAttr] = info
        it[contentAttr] = content
        it[visibleAttr] = initialVisible
        // A window that starts visible is also treated as focused
        it[focusedAttr] = initialVisible
        it[primaryAttr] = primary
        it[stateAttr] = stateEntity
      }
    }
  }
}

/**
 * Mirrors the AWT window's activation state into the focused flag of the window entity with the given id.
 */
@Composable
fun WindowScope.RhizomeListeners(id: WindowId) {
  val setFocus = changeDatabase<Boolean> { focus ->
    Logger.info { "Window focus change: $id is ${if (focus) "focused" else "defocused"}" }
    // The safe call skips the write when the entity for this id no longer exists.
    WindowEntity.getOrNull(id)?.setFocused(this, focus)
  }

  // Keyed on id, so a new id removes the old listener and adds a fresh one, and onDispose detaches
  // it so it does not outlive the composition.
  DisposableEffect(id) {
    val windowListener = object : WindowAdapter() {
      override fun windowActivated(e: WindowEvent?) = setFocus(true)
      // Focus that moves to one of the window's own dialogs, such as a folder chooser, stays with the window
      override fun windowDeactivated(e: WindowEvent?) { if (e?.oppositeWindow?.owner !== window) setFocus(false) }
    }

    window.addWindowListener(windowListener)

    onDispose {
      window.removeWindowListener(windowListener)
    }
  }
}
