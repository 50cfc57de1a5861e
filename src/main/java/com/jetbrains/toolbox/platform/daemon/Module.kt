/*
 * Registers the daemon wiring with Koin: the DaemonClientHolder entity type, a persistent failure
 * reporter, and a worker that runs two coroutines. The first watches the daemon setting and, while
 * it is on, opens a daemon client and publishes it as a DaemonClientHolder entity. The second
 * reacts to each such entity and, on every Connected state, reports this app's install directory
 * and process id to the daemon. The two coroutines share nothing directly; the entity store is
 * their only link.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateCheckerImpl
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ex.stdlib.management.isDebuggerAttachAllowed
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.core.qualifier.TypeQualifier
import kotlin.time.TimeSource

val platformDaemonModule: Module =
  module {
    // The type qualifier keeps this binding apart from any other EntityType<*> singleton in the
    // container.
    single<EntityType<*>>(qualifier = TypeQualifier(DaemonClientHolder.Companion::class)) {
      DaemonClientHolder
    }

    single { PersistentDaemonFailureReporter() }

    worker(name = "platformDaemonCoroutines") {
      val settingsManager: SettingsManager = koinScope.get()
      val fileSystem: FileSystem = koinScope.get()
      val osIntegrationManager: OSIntegrationManager = koinScope.get()
      val extractor = JbAppDaemonExtractor(fileSystem, osIntegrationManager, koinScope.getAll())

      val eventsReporter: DaemonEventsReporter = koinScope.get()
      val updateChecker = DaemonClientUpdateCheckerImpl(koinScope.get(), JetBrainsAppDaemonClientUpdateChecker(koinScope.get()))
      // The same reporter list is handed to every client the worker opens, so these reporters keep
      // seeing events after the setting turns the daemon off and on again.
      val eventReporters = listOf(eventsReporter, updateChecker, koinScope.get<PersistentDaemonFailureReporter>())

      startDaemonClient(settingsManager, extractor, eventReporters)
      reportAppToDaemon(koinScope.get())
    }
  }

private fun CoroutineScope.startDaemonClient(
  settingsManager: SettingsManager,
  extractor: DaemonExtractor,
  eventReporters: List<DaemonEventsReporter>,
) = launch {
  // collectLatest cancels the running block whenever the setting changes. For example, true then
  // false cancels the block waiting below, and use closes the client. A false value returns at
  // once, so no client runs.
  settingsManager.settings
    .map { it.advanced.daemon }
    .distinctUntilChanged()
    .collectLatest { isDaemonEnabled ->
      if (!isDaemonEnabled) return@collectLatest

      // The mark is taken before the client is created, so the holder's time counts from the start
      // of the connection attempt.
      val timeMark = TimeSource.Monotonic.markNow()
      DaemonClient.daemonClient(
        debuggerAttachAllowed = isDebuggerAttachAllowed(),
        eventsReporters = eventReporters,
        extractor = extractor
      ).use { daemonClient ->
        val daemonClientEntity = change {
          DaemonClientHolder.new(daemonClient, timeMark)
        }
        daemonClientEntity.useEntity {
          // The block suspends here until collectLatest or the scope cancels it, keeping the
          // client open while it waits.
          awaitCancellation()
        }
      }
    }
}

private fun CoroutineScope.reportAppToDaemon(osIntegrationManager: OSIntegrationManager) = launch {
  val daemonHolders = each(DaemonClientHolder)

  // Each holder entity gets its own coroutine, so a client created after the daemon is re-enabled
  // is reported as well.
  daemonHolders.launchOnEach { daemonClientHolder ->
    val daemonSystemApi = daemonClientHolder.daemonClient.daemonSystemApi()

    // The request is sent on each Connected value, so the daemon is told again after a reconnect.
    daemonClientHolder.daemonClient.connectionState.collectLatest { daemonState ->
      if (daemonState is DaemonConnectionState.Connected) {
        daemonSystemApi.appDiscover(
          JetBrainsAppDiscoveryRequest {
            installDirectory = osIntegrationManager.installationPath.toString()
            pid = ProcessHandle.current().pid()
          }
        )
      }
    }
  }
  // launchOnEach keeps running for the lifetime of the scope
  error("unreachable")
}
