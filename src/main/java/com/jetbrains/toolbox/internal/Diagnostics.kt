/*
 * Deliberately fills the heap: a background IO coroutine keeps allocating arrays until the JVM
 * runs out of memory.
 */
package com.jetbrains.toolbox.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Diagnostics {
    internal val total: Array<ByteArray?> by lazy {
        arrayOfNulls<ByteArray>(1048576)
    }

    fun fillHeapWithZeros() {
        CoroutineScope(Dispatchers.IO).launch {
            // allocates zero-filled blocks until the heap runs out
            for (i in total.indices) {
                // Each block is as long as the array has slots, 1048576 bytes, so a full run would
                // need 1048576 such blocks.
                total[i] = ByteArray(total.size)
            }
        }
    }
}
