/*
 * Out-parameter for GError** arguments; value reads the struct the callee wrote, or null when none
 * was set.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

class GErrorByRef : ByReference(Native.POINTER_SIZE) {
    init {
        // GLib requires the slot to start as NULL, and it stays NULL on success.
        pointer.setPointer(0, Pointer.NULL)
    }

    val value: GError?
        get() = pointer
            .getPointer(0)
            ?.takeUnless { it == Pointer.NULL }
            ?.let { GError(it).also { error -> error.read() } }
}
