package com.jetbrains.toolbox

/** The pid of this process, as logs and relaunch arguments name it. */
@get:JvmName("currentProcessPidValue")
val currentProcessPid: Long
    get() = ProcessHandle.current().pid()

fun getCurrentProcessPid(): Long = currentProcessPid
