/*
 * Supplier that returns the same message string it was built with.
 */
package com.jetbrains.toolbox.intellij

private class PostedMessageSupplier(private val message: String) : Function0<String> {
    override fun invoke(): String = message
}
