package com.jetbrains.keychain.interop

import com.jetbrains.toolbox.interop.CloseableMemory

/** This string as a NUL-terminated UTF-8 C string in native memory, freed on close. */
fun String.stringPointer(): CloseableMemory {
    val bytes = toByteArray(Charsets.UTF_8)
    return CloseableMemory(bytes.size + 1L).also {
        it.write(0, bytes, 0, bytes.size)
        it.setByte(bytes.size.toLong(), 0)
    }
}
