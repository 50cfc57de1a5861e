/*
 * Maps GLib's GError struct read from native memory at p, with fields in native layout order.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("domain", "code", "message")
class GError(p: Pointer) : Structure(p) {
    @JvmField
    var domain: Int = 0

    @JvmField
    var code: Int = 0

    @JvmField
    var message: String? = null
}
