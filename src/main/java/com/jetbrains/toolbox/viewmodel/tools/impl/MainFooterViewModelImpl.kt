/*
 * Turns installer events into footer state for the tool whose end-user agreement awaits an answer,
 * and lets the UI give that answer. Each event replaces the internal state, which is mapped to
 * Idle or AwaitingEua; both actions complete the deferred held by the latest state, so whichever
 * completes it first decides the result.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainFooterViewModelImpl(
  private val enterpriseToolInstaller: EnterpriseToolInstaller,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val coroutineScope: CoroutineScope
) : MainFooterViewModel {

  private val _state: StateFlow<MainFooterState?>

  override val state: StateFlow<MainFooterUiState>

  init {
    _state = flow {
      enterpriseToolInstaller.eventsFlow.collect { emit(MainFooterState(it.displayName, it.licenseAgreement, it.deferred)) }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

    state = _state.map {
      // A null state means no installer event has arrived yet.
      if (it == null) MainFooterUiState.Idle else MainFooterUiState.AwaitingEua(it.toolName)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, MainFooterUiState.Idle)
  }

  override fun showEuaAndAwaitAcceptance() {
    val currentState = _state.value
    // Returns early when no event has arrived or the deferred already holds an answer.
    if (currentState == null || currentState.isEuaAccepted.isCompleted) return
    coroutineScope.launch {
      val isAgreementAccepted = uiLicenseAgreementManager.showLicenseAndAwaitAcceptance(
        toolName = currentState.toolName,
        licenseAgreement = currentState.licenseAgreement
      )
      // Completes the deferred from the snapshot taken at call time, even if a newer event has
      // since replaced the state.
      currentState.isEuaAccepted.complete(isAgreementAccepted)
    }
  }

  override fun cancel() {
    // Answers false; does nothing if no event exists or an answer was already given.
    _state.value?.isEuaAccepted?.complete(false)
  }
}
