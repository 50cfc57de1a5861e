package com.jetbrains.keychain.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * JNA bindings for the parts of `libsecret` used here.
 */
interface SecretLibrary : Library {

    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any): Pointer

    /**
     * libsecret expects the attribute varargs as name/value pairs ending with a NULL.
     */
    fun secret_password_lookup_sync(
        schema: Pointer,
        cancellable: Pointer? = null,
        error: GErrorByRef? = null,
        vararg attributes: Pointer,
    ): String?
}
