package com.jetbrains.toolbox

import java.io.File

/**
 * Lookups into a source checkout, for runs from a build rather than an installation. They are allowed only when the
 * "toolbox.checkout.root" system property names the checkout.
 */
object TestUtil {
    private val checkoutRoot: File? get() = System.getProperty("toolbox.checkout.root")?.takeIf { it.isNotBlank() }?.let(::File)

    fun isLookupAllowed(): Boolean = checkoutRoot?.isDirectory == true

    /** [relativePath] under the checkout, or null when lookups are off or nothing is there. */
    fun resolveFromCheckoutRootOrNull(relativePath: String): File? =
        checkoutRoot?.resolve(relativePath)?.takeIf { it.exists() }
}
