/*
 * Declares the logging calls a plugin makes at five levels, from error down to trace. Each level
 * has four overloads: an optional Throwable comes first, and the message is given either as text
 * or as a lambda that returns it.
 */
package com.jetbrains.toolbox.api.core.diagnostics

/** The log that a plugin writes to; it ends in the program's own log. */
interface Logger {
    /**
     * The lambda overloads pass the message unbuilt, so its text is produced only if the
     * implementation invokes it.
     */
    fun error(exception: Throwable, message: () -> String)
    fun error(exception: Throwable, message: String)
    fun error(message: () -> String)
    fun error(message: String)
    fun warn(exception: Throwable, message: () -> String)
    fun warn(exception: Throwable, message: String)
    fun warn(message: () -> String)
    fun warn(message: String)
    fun info(exception: Throwable, message: () -> String)
    fun info(exception: Throwable, message: String)
    fun info(message: () -> String)
    fun info(message: String)
    fun debug(exception: Throwable, message: () -> String)
    fun debug(exception: Throwable, message: String)
    fun debug(message: () -> String)
    fun debug(message: String)
    fun trace(exception: Throwable, message: () -> String)
    fun trace(exception: Throwable, message: String)
    fun trace(message: () -> String)
    fun trace(message: String)
}
