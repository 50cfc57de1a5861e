/*
 * Declares the libsecret C functions the keychain code calls through JNA: building a schema,
 * looking up a password, and storing one either blocking or asynchronously. In the async case, the
 * callback must pass its result to the finish function. Item attributes go in the trailing
 * varargs.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Library
import com.jetbrains.keychain.interop.gio.GAsyncReadyCallback
import com.jetbrains.keychain.interop.gio.GAsyncResult
import com.sun.jna.Pointer

/**
 * JNA bindings for the parts of `libsecret` used here.
 */
interface SecretLibrary : Library {

    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer

    fun secret_password_lookup_sync(
        schema: Pointer,
        cancellable: Pointer? = null,
        error: GErrorByRef? = null,
        vararg attributes: Pointer?,
    ): String?

    fun secret_password_store_sync(
        schema: Pointer,
        collection: Pointer?,
        label: Pointer,
        password: Pointer,
        cancellable: Pointer?,
        error: GErrorByRef?,
        vararg attributes: Pointer?,
    ): Boolean

    /** Stores without blocking; [callback] gets the result for [secret_password_store_finish]. */
    fun secret_password_store(
        schema: Pointer,
        collection: Pointer?,
        label: Pointer,
        password: Pointer,
        cancellable: Pointer?,
        callback: GAsyncReadyCallback,
        user_data: Pointer?,
        vararg attributes: Pointer?,
    )

    /**
     * Called from the store callback with its GAsyncResult; it returns false and fills error if
     * storing failed.
     */
    fun secret_password_store_finish(result: GAsyncResult, error: GErrorByRef?): Boolean
}
