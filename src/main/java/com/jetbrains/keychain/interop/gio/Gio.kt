package com.jetbrains.keychain.interop.gio

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.PointerType

/** A GObject instance, passed through untouched. */
class GObject(pointer: Pointer? = null) : PointerType(pointer)

/** The GAsyncResult handed to an async callback, to be given to the matching finish call. */
class GAsyncResult(pointer: Pointer? = null) : PointerType(pointer)

/** GIO's GAsyncReadyCallback; libsecret passes no source object for its password calls. */
interface GAsyncReadyCallback : Callback {
    fun invoke(source_object: GObject?, res: GAsyncResult, user_data: Pointer?)
}
