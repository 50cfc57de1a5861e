/*
 * Routes Compose key-down events to registered shortcut actions and fallback processors.
 * Registering and removing change lists under a lock and then rebuild a fresh DispatchSnapshot,
 * which the two handler methods read through a volatile field without locking. The preview pass
 * tries local then global entries for the event's hotkey. The normal pass tries local entries,
 * then global entries, then each fallback processor in order, stopping at the first that returns
 * true.
 */
package com.jetbrains.app.desktop.compose.input

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

/**
 * Compose-side keyboard bridge.
 *
 * It combines:
 * - global shortcuts,
 * - owner-scoped local shortcuts,
 * - compose key-event fallback processors.
 */
class KeyboardRuntime : KeyEventHandler {
    /**
     * Guards the three registration lists; every change to them and the rebuild that follows
     * happen inside it.
     */
    private val lock = Any()
    private val localEntries = mutableListOf<DispatchEntry>()
    private var globalEntries: List<DispatchEntry> = emptyList()
    private val unhandledProcessors = mutableListOf<(KeyEvent) -> Boolean>()

    /**
     * Replaced whole and not changed in place, so handlers reading it without the lock see one
     * consistent set of tables.
     */
    @Volatile
    private var snapshot = DispatchSnapshot.empty

    private fun rebuildSnapshot() {
        val (previewLocal, normalLocal) = localEntries.bucketize()
        val (previewGlobal, normalGlobal) = globalEntries.bucketize()
        snapshot = DispatchSnapshot(
            previewLocal = previewLocal,
            previewGlobal = previewGlobal,
            normalLocal = normalLocal,
            normalGlobal = normalGlobal,
            unhandled = unhandledProcessors.toList()
        )
    }

    /**
     * Splits entries by pass into lists keyed by hotkey that keep the input order. For example, B
     * and A, both on Ctrl+S in the normal pass and listed as [B, A], give regular {Ctrl+S: [B, A]}
     * and an empty preview map.
     */
    private fun List<DispatchEntry>.bucketize():
            Pair<MutableMap<Hotkey, MutableList<DispatchEntry>>, MutableMap<Hotkey, MutableList<DispatchEntry>>> {
        val preview = linkedMapOf<Hotkey, MutableList<DispatchEntry>>()
        val regular = linkedMapOf<Hotkey, MutableList<DispatchEntry>>()
        for (entry in this) {
            val target = if (entry.isOnPreviewEvent) preview else regular
            target.getOrPut(entry.hotkey) { mutableListOf() }.add(entry)
        }
        return preview to regular
    }

    override fun handlePreviewKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val hotkey = event.toHotkey()
        // Read once into a local, so an action that registers or removes shortcuts does not change
        // the tables used for the event already being handled.
        val currentSnapshot = snapshot
        return dispatchBucket(currentSnapshot.previewLocal[hotkey])
                || dispatchBucket(currentSnapshot.previewGlobal[hotkey])
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val hotkey = event.toHotkey()
        val currentSnapshot = snapshot
        if (dispatchBucket(currentSnapshot.normalLocal[hotkey])) {
            return true
        }
        if (dispatchBucket(currentSnapshot.normalGlobal[hotkey])) {
            return true
        }
        // Fallbacks run only when no local or global hotkey entry consumed the event, in the order
        // they were added.
        for (processor in currentSnapshot.unhandled) {
            if (processor.invoke(event)) {
                return true
            }
        }
        return false
    }

    private fun dispatchBucket(entries: List<DispatchEntry>?): Boolean {
        if (entries == null) return false
        for (entry in entries) {
            if (entry.action()) {
                return true
            }
        }
        return false
    }

    fun registerLocal(shortcut: Shortcut): ShortcutRegistration {
        val entry = shortcut.toDispatchEntry()
        synchronized(lock) {
            // Inserted at the front so the newest local registration for a hotkey is tried first.
            localEntries.add(0, entry)
            rebuildSnapshot()
        }
        return ShortcutRegistration {
            synchronized(lock) {
                // DispatchEntry has no custom equals, so this removes exactly this registration; a
                // second call finds nothing and skips the rebuild.
                if (localEntries.remove(entry)) {
                    rebuildSnapshot()
                }
            }
        }
    }

    fun setShortcuts(shortcuts: List<Shortcut>) {
        synchronized(lock) {
            // Replaces all global entries at once; an empty list clears them.
            globalEntries = shortcuts.map { it.toDispatchEntry() }
            rebuildSnapshot()
        }
    }

    fun addUnhandledProcessor(processor: (KeyEvent) -> Boolean): ShortcutRegistration {
        synchronized(lock) {
            unhandledProcessors += processor
            rebuildSnapshot()
        }
        return ShortcutRegistration {
            synchronized(lock) {
                if (unhandledProcessors.remove(processor)) {
                    rebuildSnapshot()
                }
            }
        }
    }
}

/**
 * Composition local holding the current [KeyboardRuntime]; reading it without a provider fails.
 */
val LocalKeyboardRuntime = compositionLocalOf<KeyboardRuntime> {
  error("No KeyboardRuntime provided")
}

private fun Shortcut.toDispatchEntry(): DispatchEntry = DispatchEntry(
  hotkey = hotkey,
  isOnPreviewEvent = isOnPreviewEvent,
  action = action,
)

/**
 * Builds the lookup key used by both handler methods, pairing the converted key with the four
 * modifier flags currently held.
 */
fun KeyEvent.toHotkey(): Hotkey = Hotkey(
  key = this.key.toInputKey(),
  modifiers = KeyboardModifiers.create(
    ctrl = isCtrlPressed,
    meta = isMetaPressed,
    alt = isAltPressed,
    shift = isShiftPressed,
  )
)
