package com.jetbrains.toolbox

/** The id of this process. */
@JvmField
val currentProcessPid: Long = ProcessHandle.current().pid()

fun getCurrentProcessPid(): Long = currentProcessPid
