/*
 * Registers suspend handlers, returning a Subscription, and removes them by integer id.
 */
package com.jetbrains.toolbox

@Deprecated("Change to StateFlow")
interface Slot<T> {
    @Deprecated("Change to StateFlow")
    operator fun invoke(handler: suspend (T) -> Unit): Subscription<T>

    fun remove(subscription: Int)
}
