package com.jetbrains.toolbox.intellij

/**
 * Used to resolve a path to the default executable file.
 */
interface ExecutablePathProvider {
    /**
     * @return Returns an absolute path to the executable file.
     */
    fun getAbsolutePath(): String
}
