package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.fromString
import com.jetbrains.toolbox.desktop.input.toNativeModifiers
import com.jetbrains.toolbox.desktop.input.toNativeVirtualKeyCode
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import com.sun.jna.platform.unix.X11
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Shift, Control, Mod1 (Alt) and Mod4 (Meta): the modifiers a hotkey names; the lock keys are left out. */
private const val HOTKEY_MODIFIER_MASK = 0x4D

/** Caps Lock (LockMask) and Num Lock (Mod2Mask): a hotkey is grabbed with each of their combinations. */
private val LOCK_MASKS = listOf(0, 0x02, 0x10, 0x12)

/**
 * Grabs the shortcut of each [GlobalHotkeyEntity] on the X11 root window while the entity exists, and calls its
 * callback when the shortcut is pressed, whichever window has the focus. All X calls run on one thread, with a
 * display connection of its own.
 */
fun CoroutineScope.bindGlobalHotkeysToX11(): Job = launch {
  val x11 = X11.INSTANCE
  val display = x11.XOpenDisplay(null)
  if (display == null) {
    Logger.warn("No X display: global hotkeys are not registered")
    return@launch
  }
  val xThread = Executors.newSingleThreadExecutor { Thread(it, "X11 global hotkeys").apply { isDaemon = true } }
    .asCoroutineDispatcher()
  val root = x11.XDefaultRootWindow(display)
  // Keyed by X key code and modifiers, as a key press reports them.
  val callbacks = ConcurrentHashMap<Pair<Int, Int>, () -> Unit>()
  try {
    launch(xThread) {
      val event = X11.XEvent()
      while (isActive) {
        while (x11.XPending(display) > 0) {
          x11.XNextEvent(display, event)
          if (event.type != X11.KeyPress) continue
          val key = event.getTypedValue(X11.XKeyEvent::class.java) as X11.XKeyEvent
          callbacks[key.keycode to (key.state and HOTKEY_MODIFIER_MASK)]?.invoke()
        }
        delay(50)
      }
    }
    each(GlobalHotkeyEntity).launchOnEach { entity ->
      val shortcut = entity.shortcut
      val callback = entity.callback
      val hotkey = Hotkey.fromString(shortcut)
      if (hotkey == null) {
        Logger.warn("Global hotkey '$shortcut' is not a hotkey; it is not registered")
        return@launchOnEach
      }
      val modifiers = hotkey.modifiers.toNativeModifiers()
      val keyCode = withContext(xThread) {
        x11.XKeysymToKeycode(display, X11.KeySym(hotkey.key.toNativeVirtualKeyCode().toLong())).toInt() and 0xFF
      }
      if (keyCode == 0 || !withContext(xThread) { grab(x11, display, root, keyCode, modifiers) }) {
        Logger.warn("Global hotkey '$shortcut' could not be registered with the X server")
        return@launchOnEach
      }
      Logger.info("Global hotkey '$shortcut' registered for ${entity.fusEntry}")
      callbacks[keyCode to modifiers] = callback
      try {
        awaitCancellation()
      } finally {
        callbacks.remove(keyCode to modifiers)
        withContext(NonCancellable + xThread) {
          LOCK_MASKS.forEach { x11.XUngrabKey(display, keyCode, modifiers or it, root) }
          x11.XFlush(display)
        }
      }
    }
  } finally {
    withContext(NonCancellable + xThread) { x11.XCloseDisplay(display) }
    xThread.close()
  }
}

/** Whether the X server let this client grab the key: it refuses one that another client holds. */
private fun grab(x11: X11, display: X11.Display, root: X11.Window, keyCode: Int, modifiers: Int): Boolean {
  var refused = false
  // Held in a local until the sync below has run, so that the callback is not collected while the server answers.
  val handler = X11.XErrorHandler { _, _ -> refused = true; 0 }
  val previous = x11.XSetErrorHandler(handler)
  try {
    LOCK_MASKS.forEach { x11.XGrabKey(display, keyCode, modifiers or it, root, 1, X11.GrabModeAsync, X11.GrabModeAsync) }
    x11.XSync(display, false)
  } finally {
    x11.XSetErrorHandler(previous)
  }
  if (refused) LOCK_MASKS.forEach { x11.XUngrabKey(display, keyCode, modifiers or it, root) }
  return !refused
}
