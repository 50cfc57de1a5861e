package com.jetbrains.app.bazel.util

import java.nio.file.Files
import java.nio.file.Path

/** Files that a build run hands to the program beside it ("runfiles"), found by their rlocation path. */
object BazelRuntimeDeps {
    /**
     * Looks [rlocation] up in the manifest that RUNFILES_MANIFEST_FILE names, else under the folder that
     * RUNFILES_DIR names (or the setting "toolbox.runfiles.dir").
     */
    fun resolveRunfilePath(rlocation: String): Path {
        System.getenv("RUNFILES_MANIFEST_FILE")?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) }?.let { manifest ->
            Files.readAllLines(manifest).firstOrNull { it.startsWith("$rlocation ") }?.let { return Path.of(it.substringAfter(' ')) }
        }
        val dir = System.getenv("RUNFILES_DIR") ?: System.getProperty("toolbox.runfiles.dir")
                  ?: error("No runfiles: neither RUNFILES_MANIFEST_FILE nor RUNFILES_DIR is set")
        return Path.of(dir).resolve(rlocation)
    }
}
