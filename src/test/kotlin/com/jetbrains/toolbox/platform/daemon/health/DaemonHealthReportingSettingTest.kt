/*
 * Builds a DaemonHealthReportWorker on a settings flow and checks that isReportingEnabled follows
 * later changes to that flow. Statistics stay switched on throughout.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.settings.AdvancedSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StatisticsSettings
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DaemonHealthReportingSettingTest {
    @Test
    fun `the daemon health setting stops the reports while statistics are sent`() {
        val settings = MutableStateFlow(SelfSettings(statistics = StatisticsSettings(enabled = true)))
        // Unconfined runs the worker's coroutines on the calling thread. The scope is cancelled at
        // the end so that none of them outlive the test.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val worker = DaemonHealthReportWorker(
            DaemonHealthEventCollector(),
            DaemonHealthMachineId(Files.createTempDirectory("daemon-health")),
            DaemonHealthReportSender(DaemonHealthHttpTransport(fake<HttpClientProvider> { name, _ -> error(name) })),
            settings,
            fake<BackgroundTaskScheduler> { _, _ -> Job() },
            scope,
        )
        assertTrue(worker.isReportingEnabled())

        // Turning off daemonHealthReporting in the advanced settings is enough to stop reporting,
        // even though statistics are still enabled.
        settings.value = settings.value.copy(advanced = AdvancedSettings(daemonHealthReporting = false))
        assertFalse(worker.isReportingEnabled())
        scope.cancel()
    }
}
