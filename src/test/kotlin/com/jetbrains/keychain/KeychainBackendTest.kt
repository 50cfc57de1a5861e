package com.jetbrains.keychain

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.io.TempDir

class KeychainBackendTest {
    @Test
    fun `the backend chosen before is kept, and the file fallback keeps secrets for the user alone`(@TempDir dir: Path) {
        val backend = selectBackend(dir.toFile(), "linux-fallback", 1.5.seconds)
        assertEquals("linux-fallback", backend.name)
        assertNull(backend.getPassword("Accounts", "user"))

        backend.setPassword("Accounts", "user", "s3cret")
        backend.setPassword("Accounts", "other", "x")

        val again = selectBackend(dir.toFile(), "linux-fallback", 1.5.seconds)
        assertEquals("s3cret", again.getPassword("Accounts", "user"))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve(".secrets.json"))))
    }
}
