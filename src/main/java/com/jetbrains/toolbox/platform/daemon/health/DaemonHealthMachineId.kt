package com.jetbrains.toolbox.platform.daemon.health

import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.uuid.Uuid

internal class DaemonHealthMachineId(toolboxDataLocation: Path) {
    /**
     * Computed once on first access; a null result is kept too, so a failure is not retried.
     */
    val value: Uuid? by lazy {
        readOrGenerate(toolboxDataLocation.resolve(FILE_NAME))
    }

    // Reuses the stored id if it parses, otherwise stores a new random one; any failure yields null.
    private fun readOrGenerate(file: Path): Uuid? {
        return try {
            // A missing or malformed file is overwritten with a fresh random id.
            runCatching { Uuid.parse(file.readText().trim()) }.getOrNull() ?: Uuid.random().also {
                file.createParentDirectories().writeText(it.toHexDashString())
            }
        } catch (e: Throwable) {
            null
        }
    }

    private companion object {
        const val FILE_NAME = "daemon_health_machine_id"
    }
}
