/*
 * Reads a window's state from its WindowEntity, its Compose WindowState and its frame scope's AWT
 * window, while changes go elsewhere: visibility through the transactor, and closing through the
 * callback given at construction.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.app.desktop.compose.WindowDescriptor
import fleet.kernel.Transactor
import java.awt.Window

internal class WindowDescriptorImpl(private val entity: WindowEntity, private val state: WindowState, private val scope: FrameWindowScope, private val transactor: Transactor, private val closeCallback: () -> Unit) : WindowDescriptor {
  override var isVisible: Boolean
    get() = this.entity.isVisible
    set(value) {
      // The change is handed to the transactor rather than made here, so reading isVisible right
      // after setting it can still give the old value.
      this.transactor.changeAsync { entity.setVisible(this, value) }
    }

  /**
   * Position and size come from the Compose WindowState, while visibility and focus come from the
   * entity.
   */
  override val position: WindowPosition
    get() = this.state.position

  override val size: DpSize
    get() = this.state.size

  override val isFocused: Boolean
    get() = this.entity.isFocused

  override val window: Window
    get() = this.scope.window

  /**
   * Only the callback runs here; the descriptor changes no state itself.
   */
  override fun close() {
    this.closeCallback()
  }
}
