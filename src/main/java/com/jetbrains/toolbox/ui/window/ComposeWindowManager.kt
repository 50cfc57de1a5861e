/*
 * Shows windows and dialogs by creating or reusing window entities inside a kernel `change`
 * transaction. `showDialog` assigns an id when none is given and delegates to `showWindow`.
 * `showWindow` checks sizes and builds a `WindowInfo`. It then either brings back an existing
 * entity or sets up a `WindowStateEntity` and creates a new one. The window is focused in both
 * cases. Visibility queries read all window entities, and the flow variant re-runs that check
 * reactively.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.settings.SettingsManager

import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.Flow

import org.tinylog.kotlin.Logger

class ComposeWindowManager(
  private val settingsManager: SettingsManager,
) {

  /**
   * Stays null when custom decorations are unsupported, so no window on such a platform gets a
   * custom title bar.
   */
  private val winDecorations: WindowDecorations? = if (isCustomDecorationsSupported()) JBR.getWindowDecorations() else null

  /**
   * Shared across calls; the atomic increment gives concurrent anonymous dialogs distinct ids.
   */
  private val dialogCounter = AtomicInteger()

  suspend fun showWindow(
    id: WindowId,
    size: DpSize,
    growPolicy: WindowGrowPolicy? = null,
    anchor: Alignment = Alignment.Center,
    minSize: DpSize = DpSize.Unspecified,
    position: WindowPosition = WindowPosition.PlatformDefault,
    placement: WindowPlacement = WindowPlacement.Floating,
    type: WindowType = WindowType.WINDOW,
    visible: Boolean = true,
    minimized: Boolean = false,
    title: String = "",
    undecorated: Boolean = false,
    resizable: Boolean = true,
    alwaysOnTop: Boolean = false,
    closeOnFocusLost: Boolean = false,
    headerHeight: Float = APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT.value,
    exceptionHandler: WindowExceptionHandler? = null,
    persistentState: Boolean = false,
    primary: Boolean = false,
    content: @Composable WindowScope.(WindowEntity) -> Unit,
  ): WindowEntity {
    // `Dp.Unspecified` is NaN, so these checks reject unspecified coordinates and sizes before
    // anything is stored.
    if (position is WindowPosition.Absolute) {
      require(!position.x.value.isNaN() && !position.y.value.isNaN()) { "Absolute position must be specified (is $position)" }
    }
    require(!size.width.value.isNaN() && !size.height.value.isNaN()) { "Size must be specified (is $size)" }
    Logger.info("Show window request. Window: $title, type: $type")
    // An existing entity's title bar is reused, so a repeated call does not create a second bar or
    // change its height.
    var customTitleBar = WindowEntity.getOrNull(id)?.info?.customTitleBar
    if (customTitleBar == null) {
      // Undecorated windows skip the title bar even where decorations are supported.
      customTitleBar = (if (undecorated) null else winDecorations)
        ?.createCustomTitleBar()
        ?.also {
          it.setHeight(headerHeight)
        }
    }
    val windowInfo = WindowInfo(
      type,
      growPolicy,
      anchor,
      minSize,
      title,
      undecorated,
      resizable,
      alwaysOnTop,
      closeOnFocusLost,
      customTitleBar,
      exceptionHandler
    )
    return change {
      val windowEntity = WindowEntity.getOrNull(id)
      // An existing window keeps its stored size, position and info and is only un-minimized,
      // shown and later focused.
      val window = if (windowEntity != null) {
        Logger.info("Window already exists. Updating window state with showAndFocus()")
        // reuse existing window
        windowEntity.setMinimized(this, false)
        windowEntity.setVisible(this, true)

        windowEntity
      } else {
        Logger.info("No window exists. Creating new window entity.")
        // Read before `getOrCreate` so the code can tell whether the state entity was just
        // created.
        val missingEntity = WindowStateEntity.getOrNull(id)
        val windowState = WindowStateEntity.getOrCreate(this, id)
        windowState.setMinimized(this, minimized)
        windowState.resetTimeMarkers(this)

        // Geometry is applied when the state is new or not persistent. A persistent state that
        // already existed keeps its stored geometry.
        if (missingEntity == null || !persistentState) {
          val scale = settingsManager.settings.value.ui.scale

          //if we must rescale the ui scale the window size
          if (scale != 1f) {
            // Example: at scale 1.25, a 400x300 request becomes 500x375. The anchor is passed so
            // `updateSize` can place the larger rect relative to it.
            val scaledSizedState = WindowRect(position, size).updateSize(newSize = size * scale, anchor = anchor)
            windowState.setSize(this, scaledSizedState.size)
            windowState.setPlacement(this, placement)
            windowState.setPosition(this, scaledSizedState.position)
          } else {
            windowState.setSize(this, size)
            windowState.setPlacement(this, placement)
            windowState.setPosition(this, position)
          }


        }

        // Only persistent windows get the toolbox storage key; otherwise the attribute is cleared
        // to null.
        val shouldPersist = persistentState
        set(windowState, Durable.storageKeyAttr, if (shouldPersist) toolboxStorageKey else null)

        WindowEntity.create(this, id, windowInfo, windowState, visible, primary, content)
      }

      // Runs for both new and reused windows, inside the same transaction.
      window.requestFocus(this)
      window
    }
  }

  suspend fun showDialog(
    id: WindowId?,
    size: DpSize,
    growPolicy: WindowGrowPolicy? = null,
    anchor: Alignment = Alignment.Center,
    minSize: DpSize = DpSize.Unspecified,
    position: WindowPosition = WindowPosition.PlatformDefault,
    visible: Boolean = true,
    title: String = "",
    undecorated: Boolean = false,
    resizable: Boolean = true,
    alwaysOnTop: Boolean = false,
    closeOnFocusLost: Boolean = false,
    exceptionHandler: WindowExceptionHandler? = null,
    persistentState: Boolean = false,
    content: @Composable WindowScope.(WindowEntity) -> Unit,
  ): WindowEntity {
    // Anonymous dialogs get ids such as "dialog-1" and then "dialog-2", so each call opens a new
    // window instead of reusing one.
    val dialogId = id ?: WindowId("dialog-${dialogCounter.incrementAndGet()}")

    // Persistence needs a caller-given id, since a generated id is never repeated and its stored
    // state could not be matched later.
    return showWindow(
      id = dialogId,
      size = size,
      growPolicy = growPolicy,
      anchor = anchor,
      minSize = minSize,
      position = position,
      type = WindowType.DIALOG,
      visible = visible,
      title = title,
      undecorated = undecorated,
      resizable = resizable,
      alwaysOnTop = alwaysOnTop,
      closeOnFocusLost = closeOnFocusLost,
      exceptionHandler = exceptionHandler,
      persistentState = persistentState && id != null,
      content = content,
    )

  }

  /**
   * A window counts as shown only if it is visible and its state is not minimized. With no windows
   * the result is false.
   */
  fun isAnyWindowShown(): Boolean {
    return WindowEntity.all().any {
      it.isVisible && !it.state.isMinimized
    }
  }

  /**
   * The query re-evaluates when window entities change, and the flow emits each new boolean.
   */
  fun isAnyWindowShownFlow(): Flow<Boolean> = query { isAnyWindowShown() }.asValuesFlow()

  /**
   * Only logs the transition; no state is changed here.
   */
  internal fun onWindowStateChange(info: WindowInfo, minimized: Boolean) {
    Logger.debug("Window ${info.title} ${if (minimized) "minimized" else "restored"}")
  }
}
