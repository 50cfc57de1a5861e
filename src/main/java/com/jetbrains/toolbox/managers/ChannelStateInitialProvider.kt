/*
 * Returns, on every call, the same value given at construction.
 */
package com.jetbrains.toolbox.managers

internal class ChannelStateInitialProvider(private val initial: Any?) :
    () -> Any? {
    override fun invoke() = initial
}
