/*
 * Checks that PatronusUpdater.updateRobots fetches the robot list from the instance URL of the
 * signed-in SpaceAccount, sends the token that the account's provider hands out, and stores the
 * result as PatronusRobotEntity values in a freshly initialized kernel. SpaceProvider and Accounts
 * expose just that one account and a fixed token. The loopback server records the Authorization
 * header and returns one robot. The auth state is put into the kernel before the updater is
 * created, and the updater runs in a scope tied to both the kernel and the test's scope, which
 * finally cancels.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.sun.net.httpserver.HttpServer
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class PatronusUpdaterTest {
    private class SpaceProvider(account: SpaceAccount) : SpaceAccountProvider {
        override val id = "space"
        override val displayName = "Space"
        override val authState = MutableStateFlow<String?>(null)
        override val accounts = MutableStateFlow(listOf(account))
        override val authEvent = MutableSharedFlow<AuthEvent>()
        /**
         * Throws if read, so the test breaks if the updater goes through the provider's
         * interceptor instead of getAuth.
         */
        override val interceptor: AuthInterceptor get() = error("not used")
        /**
         * Returns the same token with no expiry for any account id and refresh flag.
         */
        override suspend fun getAuth(id: String, forceRefresh: Boolean) = AuthToken("Bearer secret", null)
        override fun cancelLogin() {}
        override suspend fun logout(id: String) {}
        override fun tryLoadAccounts(accounts: List<Account>) {}
        override suspend fun canHandle(uri: URI) = false
        override suspend fun handle(uri: URI) {}
    }

    /**
     * Offers the provider above as the only source of accounts.
     */
    private class Accounts(provider: SpaceAccountProvider) : AccountManager {
        override val providers = MutableStateFlow<List<AccountProvider<out Account>>>(listOf(provider))
        override suspend fun canHandle(uri: URI) = false
        override suspend fun handle(uri: URI) {}
    }

    @Test
    fun `the robots of the signed-in Space account come from its instance with its token`() {
        var authorization: String? = null
        // Port 0 gives a free port, and the account below points at it.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/patronus/robots") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            // A JSON array with one robot whose status string is FAILURE.
            val body = """[{"id":"r1","name":"Fix the build","repository":"app","targetBranch":"main",
                "startedAt":"2026-01-01T10:00:00Z","status":"FAILURE"}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The sixth argument is the loopback URL that the robots request must reach.
        val account = SpaceAccount("A", "B", "alice", "Org", null, "http://127.0.0.1:${server.address.port}", null, null)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The entity types the kernel must know before any of them is read or changed.
        val types = listOf(PatronusStateEntity, PatronusRobotEntity, PatronusRobotCheckEntity, PatronusRobotCheckAttemptEntity,
                           PatronusRobotCheckAttemptFailedTestEntity)
        val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
        try {
            // The kernel context makes change and the entity lookups below run against this
            // kernel.
            runBlocking(kernel) {
                // Set before the updater runs, so updateRobots finds a signed-in account.
                change { PatronusStateEntity.setAuthState(PatronusAuthState.Authorized(account)) }
                val updater = PatronusUpdater(HttpClient(CIO), Accounts(SpaceProvider(account)),
                                              CoroutineScope(kernel + SupervisorJob(scope.coroutineContext[Job])))
                assertTrue(updater.updateRobots())
                val robot = PatronusRobotEntity.getRobot("r1")
                assertEquals("Fix the build", robot?.name)
                // The status string FAILURE must be mapped onto the matching attempt status.
                assertEquals(PatronusRobotCheckAttemptEntityStatus.FAILURE, robot?.status)
            }
            // Checked after runBlocking returns, once the server thread has handled the request.
            assertEquals("Bearer secret", authorization)
        }
        finally {
            server.stop(0)
            scope.cancel()
        }
    }
}
