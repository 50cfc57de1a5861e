/*
 * Cancelling or closing removes this id's handler from its Slot, so `use` unsubscribes.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class Subscription<T>(
    private val slot: Slot<T>,
    private val id: Int
) : Closeable {
    fun cancel() {
        slot.remove(id)
    }

    override fun close() = cancel()
}
