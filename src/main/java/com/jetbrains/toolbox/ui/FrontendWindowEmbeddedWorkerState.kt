/*
 * Runs the frontend window worker's loop in this process only while the frontend process is
 * allowed, at least one frontend dialog entity exists and the internal setting is enabled.
 * Constructing FrontendWindowEmbeddedWorker launches the collection on the caller's scope. The
 * entity query flow is combined with the settings flow, repeated values are dropped, and each new
 * value is handled by collectLatest.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlin.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private suspend fun collectEmbeddedWorkerState(
  settingsManager: SettingsManager,
  frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>,
) {
  val internalEnabled = settingsManager.settings.map { it.internal.enabled }
  // The query yields true only when allowFrontendProcess is set and FrontendDialogEntity.all() is
  // non-empty, and asValuesFlow turns that result into a flow.
  asValuesFlow(query {
    FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty()
  }).combine(internalEnabled, combineEmbedded())
    .distinctUntilChanged()
    .collectLatest(collectEmbedded(frontendWindowWorkerLazy))
}

/**
 * The worker runs while frontend dialogs are pending and internal mode is on.
 */
private fun combineEmbedded(): suspend (Boolean, Boolean) -> Boolean = { dialogsPending, internalEnabled -> dialogsPending && internalEnabled }

private fun collectEmbedded(frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>): suspend (Boolean) -> Unit = { run ->
  if (run) {
    // The worker is built on the first true value only. Because distinctUntilChanged passes only
    // changes, the next value is always false, and collectLatest then cancels this running loop.
    frontendWindowWorkerLazy.value.workerLoop()
  }
}

/**
 * Shows the frontend's dialogs in this process (see collectEmbeddedWorkerState). Work starts in
 * the constructor and runs until [coroutineScope] is cancelled.
 */
class FrontendWindowEmbeddedWorker(
  settingsManager: SettingsManager,
  frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>,
  coroutineScope: CoroutineScope,
) {
  init {
    // Construction returns at once, and the collection lives as long as the given scope.
    coroutineScope.launch {
      collectEmbeddedWorkerState(settingsManager, frontendWindowWorkerLazy)
    }
  }
}
