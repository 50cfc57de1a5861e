/*
 * Checks that ApplicationsRefresherImpl runs its steps in the order given by validatedAndSorted,
 * not in registration order. It also checks that a refresh stops at the first failing step and
 * publishes a Failed status naming that step. The steps were registered as MARKETPLACE_PLUGINS,
 * FEED, FEATURE_FLAGS. The expected run list is FEATURE_FLAGS then FEED, so sorting puts
 * FEATURE_FLAGS first, and MARKETPLACE_PLUGINS never runs once FEED fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.validation.validatedAndSorted
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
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

class ApplicationsRefresherTest {
    /**
     * Appends its id to the shared list when run and, if fails is set, returns a failure in place
     * of throwing.
     */
    private class Step(override val refreshStepId: ApplicationsRefreshStepId, val ran: MutableList<ApplicationsRefreshStepId>, val fails: Boolean = false) : ApplicationsRefreshStep {
        override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
            ran += refreshStepId
            return if (fails) Result.failure(IllegalStateException("offline")) else Result.success(Unit)
        }
    }

    @Test
    fun `a refresh runs the registered steps in step order and stops at the first that fails`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val ran = mutableListOf<ApplicationsRefreshStepId>()
            val registered = listOf(
                Step(ApplicationsRefreshStepId.MARKETPLACE_PLUGINS, ran),
                Step(ApplicationsRefreshStepId.FEED, ran, fails = true),
                Step(ApplicationsRefreshStepId.FEATURE_FLAGS, ran),
            )
            // Runs the block directly, so no metrics work happens during the test.
            val metrics = object : IDESMetrics {
                override suspend fun <T> measureDuration(id: String, block: suspend () -> T): T = block()
            }
            // Keeps settings in a fresh temporary directory so no state carries over between runs.
            val storage = StorageManager(Files.createTempDirectory("refresh").toOkioPath() / "storage.json", FileSystem.SYSTEM, scope)
            // As the core module builds it: the steps come sorted through validatedAndSorted
            val refresher = ApplicationsRefresherImpl(storage, Clock.System, { registered.validatedAndSorted() }, scope, metrics)

            // Scheduling returns at once; the result is read from the status flow with a 10 second
            // limit.
            refresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST("test"))
            val status = withTimeout(10.seconds) { refresher.status.first { it is ApplicationsRefreshStatus.Failed } }

            assertIs<ApplicationsRefreshStatus.Failed>(status)
            assertEquals(ApplicationsRefreshStepId.FEED, status.stepId)
            assertEquals(listOf(ApplicationsRefreshStepId.FEATURE_FLAGS, ApplicationsRefreshStepId.FEED), ran)
        } finally {
            // Stops the coroutines the refresher and storage started in this scope.
            scope.cancel()
        }
    }
}
