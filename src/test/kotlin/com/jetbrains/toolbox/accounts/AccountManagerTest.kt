/*
 * Drives an account manager through a login by redirect, using a provider that accepts only its
 * own path. Fresh managers are then built on the same file to check that accounts are written out
 * and read back at each start. The test scheduler's runCurrent lets queued saves finish before the
 * next manager reads the file. A logout followed by a restart shows that a removal is kept as
 * well.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.AuthInterceptor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class AccountManagerTest {
    /** A provider of space accounts that signs in whatever redirect of its own path it is given. */
    private class Provider : AccountProvider<SpaceAccount> {
        override val id = "space"
        override val displayName = "Space"
        override val authState = MutableStateFlow<String?>(null)
        override val accounts = MutableStateFlow<List<SpaceAccount>>(emptyList())
        override val authEvent = MutableSharedFlow<AuthEvent>()
        override val interceptor: AuthInterceptor get() = error("not used")
        override suspend fun getAuth(id: String, forceRefresh: Boolean) = error("not used")
        override fun cancelLogin() {}
        override suspend fun logout(id: String) { accounts.value = accounts.value.filterNot { it.id == id } }
        override fun tryLoadAccounts(accounts: List<Account>) { this.accounts.value = accounts.filterIsInstance<SpaceAccount>() }
        /**
         * Only the redirect's path is compared, so the jba path tried in the test is refused
         * whatever its host.
         */
        override suspend fun canHandle(uri: URI) = uri.path == "/space/auth"
        override suspend fun handle(uri: URI) {
            // The raw query of the redirect (alice in the test) becomes the account's third
            // constructor value; the other values are fixed.
            accounts.updateInPlace(SpaceAccount("A", "B", uri.query, "Org", null, "https://space.local", null, null))
        }
    }

    @Test
    fun `a login by redirect is stored and comes back into the provider at the next start`() = runTest {
        // The sub folder is not created here, so the saved file's folder has to appear through the
        // manager's own save.
        val file = Files.createTempDirectory("accounts").resolve("sub/accounts.json")
        val scope = TestScope(testScheduler)
        val first = Provider()
        val manager = AccountManagerImpl(file, listOf(first), scope)
        // Lets the manager's startup work, queued on the test scheduler, run before handle is
        // called.
        scope.runCurrent()
        assertEquals(false, manager.canHandle(URI("jetbrains://toolbox/jba/auth?x")))
        manager.handle(URI("jetbrains://toolbox/space/auth?alice"))
        scope.runCurrent()

        val second = Provider()
        AccountManagerImpl(file, listOf(second), scope)
        // The second manager hands the saved account to its new provider while it is being built,
        // with no runCurrent in between.
        assertEquals(first.accounts.value, second.accounts.value)
        assertEquals("A B", second.accounts.value.single().fullName)

        // The logout goes through the provider alone; the following runCurrent lets the manager's
        // save run before the third start reads the file.
        first.logout(first.accounts.value.single().id)
        scope.runCurrent()
        val third = Provider()
        AccountManagerImpl(file, listOf(third), scope)
        assertEquals(emptyList(), third.accounts.value)
        scope.cancel()
    }
}
