/*
 * Registers the daemon health components with Koin, where one shared event collector hands out
 * per-session reporters. A named worker then builds the report worker from that collector, a
 * machine ID rooted at the Toolbox data location, an HTTP-backed report sender and the current
 * settings.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.daemon.DaemonClientScopedEventReporter
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.dsl.module

val daemonHealthModule = module {
    single<DaemonHealthEventCollector> { DaemonHealthEventCollector() }
    // Declared as a factory, so each resolution yields a new session reporter created from the
    // single shared collector.
    factory<DaemonClientScopedEventReporter> { get<DaemonHealthEventCollector>().createSessionReporter() }
    single<DaemonHealthMachineId> { DaemonHealthMachineId(get<WellKnownPaths>().toolboxDataLocation.toNioPath()) }
    single<DaemonHealthHttpTransport> { DaemonHealthHttpTransport(get<HttpClientProvider>()) }
    single<DaemonHealthReportSender> { DaemonHealthReportSender(get<DaemonHealthHttpTransport>()) }

    worker("daemonHealthCoroutines") {
        // The worker block's own receiver is passed as the coroutine scope, while every other
        // dependency is resolved from koinScope.
        DaemonHealthReportWorker(
            collector = koinScope.get(),
            machineId = koinScope.get(),
            sender = koinScope.get(),
            settings = koinScope.get<SettingsManager>().settings,
            backgroundTaskScheduler = koinScope.get(),
            coroutineScope = this
        )
    }
}
