/*
 * Checks that WindowOpenedRefresh, given a Koin root scope that holds an applications refresher
 * and a VM options synchronizer, starts a refresh for the window-shown reason and asks for one
 * full VM options synchronization. The refresher's only step is a feed step that fails every time,
 * so the test waits until the status is past Initial and no longer running, then expects a failure
 * at the FEED step with reason WINDOW_SHOWN.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ApplicationsRefresherImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.core.annotation.KoinInternalApi
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class WindowOpenedRefreshTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `opening the window fetches the tools feed offline and reports the failure`() = runBlocking {
        // Runs the refresher and its storage manager; cancelled in finally even when the wait
        // times out.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val feed = object : ApplicationsRefreshStep {
                override val refreshStepId = ApplicationsRefreshStepId.FEED
                // Fails every time, standing in for a feed fetch with no network.
                override suspend fun executeRefreshStep(reason: ModelUpdateReason) = Result.failure<Unit>(IllegalStateException("offline"))
            }
            // Only synchronize() appends, so ["all"] means exactly one full synchronization;
            // requestSynchronization records nothing.
            val synced = mutableListOf<String>()
            val koin = koinApplication {
                modules(module {
                    single<ApplicationsRefresher> {
                        // Runs the measured block directly and measures nothing.
                        val metrics = object : IDESMetrics { override suspend fun <T> measureDuration(id: String, block: suspend () -> T) = block() }
                        // The storage file is in the test's folder, and the step list is a lambda
                        // that returns only the failing feed step.
                        ApplicationsRefresherImpl(StorageManager(dir.toOkioPath() / "storage.json", FileSystem.SYSTEM, scope), Clock.System, { listOf(feed) }, scope, metrics)
                    }
                    single<VmOptionsSynchronizer> {
                        object : VmOptionsSynchronizer {
                            override fun requestSynchronization(channelId: ChannelId) = Unit
                            override fun synchronize() { synced += "all" }
                        }
                    }
                })
            }.koin

            // Takes the root scope through Koin's internal registry and runs the refresh on the
            // test's scope.
            WindowOpenedRefresh(@OptIn(KoinInternalApi::class) koin.scopeRegistry.rootScope)(scope)

            // Initial is skipped because the status starts there, which is also not running and
            // would pass the first check at once.
            val status = withTimeout(10.seconds) { koin.get<ApplicationsRefresher>().status.first { !it.isRunning() && it != ApplicationsRefreshStatus.Initial } }
            // The error is cleared with copy on the received status, so the comparison covers only
            // the step, the reason and the last field.
            assertEquals(ApplicationsRefreshStatus.Failed(ApplicationsRefreshStepId.FEED, ModelUpdateReason.WINDOW_SHOWN, null), (status as ApplicationsRefreshStatus.Failed).copy(error = null))
            assertEquals(listOf("all"), synced)
        } finally {
            scope.cancel()
        }
    }
}
