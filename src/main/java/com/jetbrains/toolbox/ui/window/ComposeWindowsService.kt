/*
 * Shows every window entity stored in the Rhizome database as a Compose Swing window or dialog,
 * and keeps each one in step with that database state. `run` waits for the Rhizome context and
 * starts the Compose application under it. `appImpl` then walks the entities in id order and wraps
 * each one in an exception handler, a saveable-state registry and a `Container` that picks
 * `SwingWindow` or `SwingDialog`. Inside, effects track UI scale, minimum size, background,
 * decorations, minimizing and focus loss. Closing hides the AWT window and deletes the entity, and
 * an effect at the end waits for the exit trigger's before-exit callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingDialog
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState

import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.LocalWindowHeaderContentManager
import com.jetbrains.app.desktop.compose.ModalDialogInfo
import com.jetbrains.app.desktop.compose.ModalDialogScope
import com.jetbrains.app.desktop.compose.WindowHeaderContentManager
import com.jetbrains.app.desktop.compose.input.KeyEventHandler
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.desktop.window.toHeaderBridge
import com.jetbrains.toolbox.macos.WindowEventsMonitor
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.Resources
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.components.LocalBackground

import fleet.kernel.transactor

import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

/**
 * Builds and drives the Compose window tree; the settings manager is only read during construction
 * to derive the scale flow, while the other dependencies are kept for the lifetime of the service.
 */
internal class ComposeWindowsService(
  private val composeWindowManager: ComposeWindowManager,
  private val composeSetup: CommonComposeSetupBase,
  private val rhizomeComposeContextProvider: RhizomeComposeContextProvider,
  private val exitTrigger: ExitTrigger,
  settingsManager: SettingsManager,
  private val coroutineScope: CoroutineScope,
  private val extraCompositionLocals: List<ProvidedValue<*>>,
  private val nativeMenuBar: (@Composable FrameWindowScope.() -> Unit)? = null,
) {
  /**
   * Hot view of the UI scale setting: the initial value is read synchronously so the first
   * composition already sees the current scale, and with `WhileSubscribed` the settings flow is
   * only collected while some window collects this flow.
   */
  private val uiScale: StateFlow<Float> = settingsManager.settings
    .map { settings ->
      settings.ui.scale
    }
    .stateIn(this.coroutineScope, SharingStarted.WhileSubscribed(), settingsManager.settings.value.ui.scale)

  /**
   * Both jobs are launched in the service scope, so `run` returns at once; the macOS task runs
   * alongside the application, which first suspends until the Rhizome context is available and
   * then runs every composition inside that context.
   */
  fun run() {
    if (Os.isMac) {
      coroutineScope.launch {
        runOnMac()
      }
    }

    coroutineScope.launch {
      val rhizomeContext = rhizomeComposeContextProvider.rhizomeContext.await()
      withContext(rhizomeContext) {
        composeWindowManager.runApplication(rhizomeContext) {
          appImpl()
        }
      }
    }
  }

  /**
   * Maps the entity flag to a Compose decoration: true gives `Undecorated()`, false gives the
   * system default frame.
   */
  internal fun windowDecorationFromFlag(undecorated: Boolean): WindowDecoration =
    if (undecorated) WindowDecoration.Undecorated() else WindowDecoration.SystemDefault

  @Composable
  private fun appImpl() {
    // Sorting by the id string gives the same window order on every recomposition, and
    // `key(windowId)` ties all remembered state to one entity, so deleting one window does not
    // shift another window's state.
    WindowEntity
      .all()
      .toList()
      .sortedBy { windowEntity -> windowEntity.id.toString() }
      .forEach { windowEntity ->
        val windowId = windowEntity.id
        key(windowId) {
          // The AWT window of this entity, set once the window has been created
          var awtWindow: Window? by remember(windowId) { mutableStateOf<Window?>(null) }

          // Read at this level so the close path can hand the current theme background to the
          // flashing workaround.
          val backgroundColor = CrystalPalette.General.windowBackground.current

          // Database-only close: deletes the entity, with no effect on the AWT window.
          val closeCallbackDb = changeDatabase {
            delete(windowEntity)
          }

          val undecorated = windowEntity.info.undecorated
          // Full close: the background workaround runs and the window is hidden before the entity
          // is deleted; if the AWT window has not been created yet, only the deletion runs.
          val closeCallback: () -> Unit = {
            awtWindow?.let { heavyweightWindow ->
              windowBackgroundFlashingOnCloseFixHack(heavyweightWindow, undecorated, backgroundColor)
            }
            awtWindow?.isVisible = false
            closeCallbackDb()
          }

          // State saved for this window is keyed by its id, and any exception thrown inside the
          // window goes to `createExceptionHandlerFactory`, which may close the window through the
          // same close callback.
          WithRhizomeSaveableStateRegistry(id = windowId,
                                           LocalWindowExceptionHandlerFactory provides createExceptionHandlerFactory(title = windowEntity.info.title,
                                                                                                                     customHandler = windowEntity.info.exceptionHandler,
                                                                                                                     closeCallback = closeCallback)) {
            // Both objects live inside `key(windowId)`, so each window gets its own keyboard
            // runtime and its own modal dialog list.
            val keyboardRuntime = remember { KeyboardRuntime() }
            val modalDialogManager = remember(windowId) { ComposeModalDialogManager() }
            Logger.debug("Window ${windowEntity.info.title} is showing")
            // Start of the timing reported by the `LaunchedEffect(windowEntity)` effect near the
            // end of the content.
            val startTime = System.currentTimeMillis()

            Container(
              windowEntity = windowEntity,
              closeCallback = closeCallback,
              keyEventHandler = keyboardRuntime
            ) { windowEntity, windowState ->
              val windowInfo = windowEntity.info
              RhizomeFocusWorker(windowId)
              RhizomeListeners(windowId)
              // `settingsScale` follows the setting, and `currentScale` trails it until
              // `rescaleWindow` has run; for example, a setting change from 1.0 to 1.25 calls
              // `rescaleWindow(..., 1.0, 1.25)` and then stores 1.25, which `resizeWindow` uses
              // from then on.
              val settingsScale by uiScale.collectAsState()
              // Scale the window content was last laid out with
              var currentScale by remember { mutableStateOf(settingsScale) }

              composeSetup.WithCommonLocalsAndTheme(
                LocalNativeWindowHeaderBridge provides windowInfo.customTitleBar?.toHeaderBridge(),
                LocalKeyboardRuntime provides keyboardRuntime,
                LocalModalDialogManager provides modalDialogManager,
                LocalWindowId provides windowId,
                *extraCompositionLocals.toTypedArray(),
              ) {
                val winHeaderManager = remember { WindowHeaderContentManager() }
                CompositionLocalProvider(LocalWindowHeaderContentManager provides winHeaderManager) {
                  Column {
                    WindowHeader(windowInfo.undecorated)
                    Row {
                      // With a grow policy, unbounded wrap modifiers let the content measure past
                      // the window's constraints on the growing axes, e.g. vertical-only uses
                      // `wrapContentHeight`; the measured box then drives `resizeWindow`, and a
                      // policy growing on neither axis still tracks size with a plain `Modifier`.
                      val growPolicy = windowInfo.growPolicy
                      if (growPolicy != null) {
                        val density = LocalDensity.current
                        val modifier = when {
                          growPolicy.growsVertical && growPolicy.growsHorizontal -> Modifier.wrapContentSize(unbounded = true)
                          growPolicy.growsVertical -> Modifier.wrapContentHeight(unbounded = true)
                          growPolicy.growsHorizontal -> Modifier.wrapContentWidth(unbounded = true)
                          else -> Modifier
                        }
                        // Resize the window to follow the size of its growing content
                        Box(modifier.onGloballyPositioned { coordinates ->
                          resizeWindow(density, windowState, coordinates, windowInfo.anchor, currentScale)
                        }) {
                          // Calls the entity's content with the window scope from `Container` and
                          // the entity itself as arguments.
                          with(windowEntity) {
                            content(this@Container, this)
                          }
                        }
                      }
                      else {
                        // Without a grow policy the content fills the window as is and no resize
                        // tracking happens.
                        with(windowEntity) {
                          content(this@Container, this)
                        }
                      }
                    }
                  }
                }

                // Each open modal dialog of this window becomes its own `DialogWindow`, and
                // closing one removes it from the manager.
                modalDialogManager.dialogs.forEach { dialog ->
                  Popup(dialog) { modalDialogManager.closePopup(dialog) }
                }

                // Stores the AWT window so that the close callback, created outside the window
                // scope, can reach it.
                LaunchedEffect(window) {
                  awtWindow = window
                }

                // `rememberUpdatedState` lets the scale effect read the latest position and size
                // without being restarted every time the window moves or resizes.
                val latestPosition by rememberUpdatedState(windowState.position)
                val latestSize by rememberUpdatedState(windowState.size)
                // Runs only when the scale setting changes, and rescales just once per change
                // thanks to the comparison with `currentScale`.
                LaunchedEffect(settingsScale) {
                  if (settingsScale != currentScale) {
                    rescaleWindow(windowState, windowInfo.anchor, latestPosition, latestSize, currentScale, settingsScale)
                    currentScale = settingsScale
                  }
                }

                // The dp values are truncated to ints and used directly as AWT pixels, so 400.7.dp
                // becomes 400.
                LaunchedEffect(windowInfo.minSize) {
                  window.minimumSize = Dimension(windowInfo.minSize.width.value.toInt(), windowInfo.minSize.height.value.toInt())
                }

                if (Os.isLinux) {
                  // On Linux, each time the entity becomes visible the window is raised to the
                  // front.
                  DatabaseEffect(windowEntity.isVisible) { visible ->
                    if (visible) {
                      window.toFront()
                    }
                  }
                }

                // Forwards every change of the entity's minimized flag to the window manager.
                DatabaseEffect(windowEntity.isMinimized) { minimized ->
                  composeWindowManager.onWindowStateChange(windowInfo, minimized)
                }

                val showBackgroundEffects = LocalShowBackgroundEffects.current
                val bg by LocalBackground.current
                val descriptor = LocalWindowDescriptor.current
                // With background effects enabled, the window background comes from
                // `LocalBackground`; otherwise the island background colour is used. Either way it
                // is reapplied whenever the colour changes.
                val backgroundColor = if (showBackgroundEffects) {
                  bg.windowBackground()
                }
                else {
                  CrystalPalette.General.islandBackground.current
                }
                LaunchedEffect(backgroundColor) {
                  applyWindowBackground(descriptor, windowInfo, backgroundColor)
                }

                // The flag resets when the undecorated setting changes, so custom decorations are
                // applied once per setting, and only when the window is not minimized; a window
                // created minimized gets them on its first restore.
                var decorationsApplied by remember(windowInfo.undecorated) { mutableStateOf(false) }
                DatabaseEffect(window, windowInfo.undecorated, windowEntity.isMinimized) { _, _, minimized ->
                  if (!minimized && !decorationsApplied) {
                    applyCustomDecorations(windowInfo, window)
                    decorationsApplied = true
                  }
                }

                if (windowInfo.closeOnFocusLost) {
                  // The dialog list is an effect key, so closing the last modal dialog while
                  // unfocused reruns the check; the window closes only when it is unfocused and no
                  // modal dialog is open, and this path only deletes the entity.
                  DatabaseEffect(windowEntity.isFocused, modalDialogManager.dialogs.toList()) { focused, _ ->
                    if (!focused && modalDialogManager.dialogs.isEmpty() && windowInfo.closeOnFocusLost) {
                      closeCallbackDb()
                    }
                  }
                }

                // Logs once per entity the time since `startTime`, together with the AWT
                // visibility at that moment.
                LaunchedEffect(windowEntity) {
                  Logger.debug("Window ${windowInfo.title} shown in ${System.currentTimeMillis() - startTime} ms, visible: ${window.isVisible}")
                }
              }
            }
          }
        }
      }

    // Keeps this effect suspended until the exit trigger fires its before-exit callback.
    LaunchedEffect(Unit) {
      awaitAppExit()
    }
  }

  @Composable
  private fun Popup(popup: ModalDialogInfo, closeCallback: () -> Unit) {
    // Popups are placed relative to the owner window: a NaN window coordinate counts as 0, and an
    // unspecified popup position as zero; a window at (100, 50) dp with a popup at (20, 30) gives
    // a dialog at (120, 80).
    val descriptor = LocalWindowDescriptor.current
    val winOffset = DpOffset(
      x = if (descriptor.position.x.value.isNaN()) 0.dp else descriptor.position.x,
      y = if (descriptor.position.y.value.isNaN()) 0.dp else descriptor.position.y
    )
    val innerPosition = if (popup.position != DpOffset.Unspecified) popup.position else DpOffset.Zero
    val position = DpOffset(innerPosition.x + winOffset.x, innerPosition.y + winOffset.y)
    val state = rememberDialogState(
      position = WindowPosition(position.x, position.y),
      size = popup.size,
    )

    // Popups are frameless, fixed-size and always on top, and a system close request goes to the
    // manager's `closePopup`.
    DialogWindow(
      onCloseRequest = closeCallback,
      state = state,
      undecorated = true,
      resizable = false,
      alwaysOnTop = true,
    ) {
      // Gives the popup content a way to close itself, through the same callback.
      val scope = object : ModalDialogScope {
        override fun close() {
          closeCallback()
        }
      }
      popup.content(scope)
      // Raises the popup once, when it first appears.
      LaunchedEffect(Unit) {
        window.toFront()
      }
      LaunchedEffect(state.position, state.size) {
        state.position = state.position
      }
      if (popup.closeOnClickOutside) {
        // Losing focus means the user clicked somewhere outside the popup
        LaunchedEffect(Unit) {
          val listener = object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) {
              scope.close()
            }
          }
          window.addWindowFocusListener(listener)
          try {
            // The listener stays registered until the effect is cancelled, and is removed in
            // `finally`, so it never outlives the popup.
            awaitCancellation()
          }
          finally {
            window.removeWindowFocusListener(listener)
          }
        }
      }
      DisposableEffect(Unit) {
        // `onOpened` runs when the popup enters composition and `onClosed` when it leaves,
        // whatever the cause of the close.
        popup.onOpened()
        onDispose {
          popup.onClosed()
        }
      }
    }
  }

  @Composable
  private fun Container(
    windowEntity: WindowEntity,
    closeCallback: () -> Unit,
    keyEventHandler: KeyEventHandler,
    content: @Composable WindowScope.(WindowEntity, WindowState) -> Unit,
  ) {
    // Both window types wrap the entity's stored state in a `RhizomeWindowState` and start a
    // `WindowStateRequestWorker` for it; they differ in the Swing container and in the descriptor
    // they build.
    val windowInfo = windowEntity.info
    val windowId = windowEntity.id

    val transactor = LocalRhizomeContext.current.transactor

    when (windowInfo.type) {
      WindowType.WINDOW -> {
        val state = RhizomeWindowState(windowEntity.state)
        WindowStateRequestWorker(windowId, state)
        SwingWindow(
          onCloseRequest = closeCallback,
          state = state,
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          decoration = windowDecorationFromFlag(windowInfo.undecorated),
          transparent = false,
          resizable = windowInfo.resizable,
          enabled = true,
          focusable = true,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
          onKeyEvent = keyEventHandler::handleKeyEvent,
          init = {},
        ) {
          // On macOS the optional native menu bar is composed in every frame window.
          if (Os.isMac) {
            nativeMenuBar?.let { it(this) }
          }
          // Once the entity has been deleted, for example during a close, the window is hidden and
          // the content is skipped, so content never reads a removed entity.
          if (!windowEntity.exists()) {
            window.isVisible = false
            return@SwingWindow
          }
          // The descriptor is created once per window composition and is given to the content
          // through `LocalWindowDescriptor`.
          val descriptor = remember { createWindowDescriptor(windowEntity, state, this, transactor, closeCallback) }
          CompositionLocalProvider(LocalWindowDescriptor provides descriptor) {
            // The action context carries this window's id, so actions can tell which window they
            // were triggered from.
            WithActionContext({ this.with(UIDataKeys.windowId, windowId) }) {
              content(windowEntity, state)
            }
          }
        }
      }
      WindowType.DIALOG -> {
        val state = RhizomeWindowState(windowEntity.state)
        WindowStateRequestWorker(windowId, state)
        val focusable = true
        // `init` makes the dialog a popup-type window and sets Swing root pane client properties:
        // a small window style, and `hidesOnDeactivate` false so the dialog stays shown when the
        // application loses activation.
        SwingDialog(
          onCloseRequest = closeCallback,
          state = state.asDialogState(),
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          decoration = windowDecorationFromFlag(windowInfo.undecorated),
          transparent = false,
          resizable = windowInfo.resizable,
          enabled = true,
          focusable = focusable,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
          onKeyEvent = keyEventHandler::handleKeyEvent,
          init = { dialog ->
            dialog.type = Window.Type.POPUP
            dialog.rootPane.putClientProperty("Window.style", "small")
            dialog.rootPane.putClientProperty("Window.hidesOnDeactivate", false)
          },
        ) {
          // Same guard as for frame windows: a dialog whose entity is gone is hidden and renders
          // nothing.
          if (!windowEntity.exists()) {
            window.isVisible = false
            return@SwingDialog
          }
          if (Os.isMac && windowInfo.closeOnFocusLost && !focusable) {
            DisposableEffect(window) {
              val monitor = WindowEventsMonitor.install(window) {
                closeCallback()
              }
              onDispose {
                monitor?.close()
              }
            }
          }
          val descriptor = remember {
            // Built once per dialog composition from the dialog form of the shared window state.
            createDialogDescriptor(windowEntity, state.asDialogState(), this, transactor, closeCallback)
          }
          CompositionLocalProvider(LocalWindowDescriptor provides descriptor) {
            WithActionContext({ this.with(UIDataKeys.windowId, windowId) }) {
              content(windowEntity, state)
            }
          }
        }
      }
    }
  }

  /**
   * Suspends until the exit trigger invokes the registered callback; if the waiting coroutine is
   * cancelled first, the callback is unregistered.
   */
  private suspend fun awaitAppExit() {
    suspendCancellableCoroutine<Unit> { continuation ->
      val continueCallback: () -> Unit = { continuation.resume(Unit) }

      exitTrigger.beforeExit(continueCallback)

      continuation.invokeOnCancellation {
        exitTrigger.unregisterBeforeExitCallback(continueCallback)
      }
    }
  }

  /**
   * Every error goes first to the window's own handler when there is one; if there is none, the
   * error is rethrown into the catch. If the handler itself throws, the error is logged with the
   * window title and the window is closed. An error handled without throwing leaves the window
   * open.
   */
  private fun createExceptionHandlerFactory(
    title: String,
    customHandler: WindowExceptionHandler?,
    closeCallback: () -> Unit,
  ): WindowExceptionHandlerFactory =
    WindowExceptionHandlerFactory { _ ->
      WindowExceptionHandler { error ->
        try {
          customHandler?.onException(error) ?: throw error
        }
        catch (e: Throwable) {
          Logger.error(e, "Unhandled exception in a window '$title'")
          closeCallback()
        }
      }
    }
}
