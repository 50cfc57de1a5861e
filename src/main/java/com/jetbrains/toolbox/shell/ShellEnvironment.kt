package com.jetbrains.toolbox.shell

import okio.Path

/** The user's shell environment: PATH (as the login shell sees it on macOS) and variables. */
interface ShellEnvironment {
    val path: List<Path>

    /** [path] joined with the system's separator. */
    val pathString: String

    /** Waits until [path] holds the login shell's entries. */
    suspend fun awaitInitialization()

    /** The first file named [executable] (with PATHEXT on Windows) in [path], or null. */
    fun findExecutable(executable: String): Path?

    /** An environment variable. */
    operator fun get(name: String): String?
}
