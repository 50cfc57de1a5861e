/*
 * Returns the negation of the given flag, so true becomes false.
 */
package com.jetbrains.toolbox.entry

import kotlin.coroutines.cancellation.CancellationException

internal class InvertFlag {
    @Throws(CancellationException::class)
    suspend fun invoke(value: Boolean): Boolean {
        return !value
    }
}
