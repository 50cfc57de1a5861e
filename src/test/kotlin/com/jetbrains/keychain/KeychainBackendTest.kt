/*
 * Tests the keychain in two ways. The first test checks that selectBackend keeps the named
 * fallback backend and that its secrets persist across instances in a file only the owner can read
 * and write. The second test starts a kernel that knows UuidStringSecret and attaches
 * handleSecrets to a keychain over that backend. It then expects that creating a secret entity
 * stores its value under "Secrets" with the id as key, and that deleting the entity removes it.
 * Both waits poll the keychain, since handleSecrets reacts asynchronously.
 */
package com.jetbrains.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.keychain.handleSecrets
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.keychain.ToolboxToAppKeychainAdapter
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class KeychainBackendTest {
    @Test
    fun `the backend chosen before is kept, and the file fallback keeps secrets for the user alone`(@TempDir dir: Path) {
        val backend = selectBackend(dir.toFile(), "linux-fallback", 1.5.seconds)
        assertEquals("linux-fallback", backend.name)
        // A fresh directory holds no secrets yet, so the lookup gives null.
        assertNull(backend.getPassword("Accounts", "user"))

        backend.setPassword("Accounts", "user", "s3cret")
        // A second account makes the stored file hold more than one entry.
        backend.setPassword("Accounts", "other", "x")

        // A new backend over the same directory must read back what the first one wrote.
        val again = selectBackend(dir.toFile(), "linux-fallback", 1.5.seconds)
        assertEquals("s3cret", again.getPassword("Accounts", "user"))
        // The fallback file must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve(".secrets.json"))))
    }

    @Test
    fun `a secret entity that is deleted has its stored value cleared from the keychain`(@TempDir dir: Path) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val kernel = initializeKernel(scope, false, listOf(UuidStringSecret), dir.resolve("kernel"))
        val keychain = ToolboxToAppKeychainAdapter(KeychainImpl(selectBackend(dir.toFile(), "linux-fallback", 1.5.seconds)))
        // The handler runs with the kernel in its context and as a child of the test scope's job,
        // so the cancel in the finally block also stops it.
        CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)).handleSecrets(keychain)
        val id = Uuid.random()
        try {
            runBlocking(kernel) {
                withTimeout(20.seconds) {
                    val secret = change { UuidStringSecret.new(toolboxStorageKey, id, "s3cret") }
                    // Polls every 20 ms until handleSecrets has copied the entity's value into the
                    // keychain; the surrounding timeout bounds both waits to 20 seconds.
                    while (keychain.read("Secrets", id.toString()) !is LookupResult.Found) delay(20)
                    change { secret.delete() }
                    while (keychain.read("Secrets", id.toString()) !is LookupResult.NotFound) delay(20)
                }
            }
        }
        finally {
            // Cancels and waits for the kernel and the secret handler, even when the test body
            // failed.
            runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        }
    }
}
