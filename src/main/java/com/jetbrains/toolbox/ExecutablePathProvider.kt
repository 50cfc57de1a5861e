package com.jetbrains.toolbox

/**
 * Used to resolve a path to the default executable file.
 */
fun interface ExecutablePathProvider {
    /**
     * @return Returns an absolute path to the executable file.
     */
    fun getAbsolutePath(): String
}
