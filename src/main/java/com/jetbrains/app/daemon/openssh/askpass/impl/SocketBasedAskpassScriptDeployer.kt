/*
 * Finds the platform's askpass executable by checking each search directory in order and keeping
 * the first resolved path that exists. The lookup runs lazily on first access, is cached
 * afterwards, and yields null when no directory holds the file.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.os.Os

import java.nio.file.Files
import java.nio.file.Path

class SocketBasedAskpassScriptDeployer(
    private val executableSearchPaths: List<Path>,
) {
    val askpassExecutableLocation: Path? by lazy {
        val executableName = if (Os.isWindows()) {
            "askpass.exe"
        } else {
            "askpass"
        }

        // Each entry pairs the directory, used for logging, with the resolved file, which becomes
        // the result.
        executableSearchPaths.map { it to it.resolve(executableName) }
            .firstOrNull { (searchPath, executablePath) ->
                Logger.info("Looking for $executableName executable in $searchPath")
                Files.exists(executablePath)
            }
            ?.also {
                Logger.info("Found $executableName executable in ${it.second}")
            }
            ?.second
    }
}
