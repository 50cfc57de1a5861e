package com.jetbrains.toolbox

interface SystemInfoProvider {
    /** The machine's physical memory in bytes. */
    fun getTotalMemory(): Long
}
