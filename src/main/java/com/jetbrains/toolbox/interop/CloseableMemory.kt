/*
 * Makes JNA native memory closeable, so Kotlin's use block frees it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory
import java.io.Closeable

class CloseableMemory(size: Long) : Memory(size), Closeable {
    override fun close() {
       this.dispose()
    }
}
