/*
 * Registers the Koin singletons for daemon usage reporting. One ToolboxDaemonEventsReporter, built
 * on the injected FeatureUsageLogger, serves three reporter interfaces. A Job created at startup
 * then runs state and heartbeat reporting on the injected CoroutineScope, using that same
 * reporter.
 */
package com.jetbrains.app.daemon.client.fus.impl

import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.fus.DaemonHeartbeatReporter
import com.jetbrains.app.daemon.client.fus.DaemonStateReporter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val daemonFusModule: Module = module {
  // The single instance is bound under all three interface types, so the
  // get<DaemonStateReporter>() and get<DaemonHeartbeatReporter>() lookups below return the same
  // object.
  single { ToolboxDaemonEventsReporter(get<FeatureUsageLogger>()) }.binds(
    arrayOf(
      DaemonEventsReporter::class,
      DaemonStateReporter::class,
      DaemonHeartbeatReporter::class
    )
  )
  // Created eagerly so that reporting starts as soon as the module is loaded
  single<Job>(qualifier = named("daemonFusCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().reportDaemonStateToFus(
      daemonStateReporter = get<DaemonStateReporter>(),
      daemonHeartbeatReporter = get<DaemonHeartbeatReporter>(),
    )
  }
}
