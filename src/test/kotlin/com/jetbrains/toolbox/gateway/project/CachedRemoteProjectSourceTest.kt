/*
 * Checks that CachedRemoteProjectSource keeps projects apart when two environments of one provider
 * report a stub with the same path. The faked manager lists one provider, and that provider lists
 * two fake environments whose getId answers the ids "one" and "two". Both environments report the
 * stub "/home/dev/app". The test waits until the source's state holds two entries and then
 * requires two distinct project ids.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CachedRemoteProjectSourceTest {
    @Test
    fun `cached projects at the same path on two environments keep apart`() = runBlocking {
        val first = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "one")
        val second = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "two")
        val provider = fake<DevEnvironmentProvider>("getEnvironments" to MutableStateFlow(listOf(first, second).map { fake<DevEnvironment>("getId" to it) }))
        // The source runs its work in this scope. It is cancelled in finally so its coroutines
        // stop even when an assertion fails.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val source = CachedRemoteProjectSource(fake<DevEnvironmentManager>("getProviders" to MutableStateFlow(listOf(provider))), scope)
            val stub = object : CachedProjectStub { override val path = "/home/dev/app" }
            source.onProjectListUpdated(first, listOf(stub))
            source.onProjectListUpdated(second, listOf(stub))
            // Waiting for size 2 makes sure both updates have reached the state; after 10 seconds
            // withTimeout fails the test.
            val projects = withTimeout(10.seconds) { source.state.first { it.size == 2 } }
            // A set of ids with size 2 shows the shared path did not collapse the two projects
            // into one id.
            assertEquals(2, projects.map { it.project.id }.toSet().size)
        } finally {
            scope.cancel()
        }
    }
}
