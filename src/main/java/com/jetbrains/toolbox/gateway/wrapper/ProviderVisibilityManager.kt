package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Tells a plugin's provider whether the user sees it, so it can pause work while it is not seen. */
interface ProviderVisibilityManager {
  /** Whether the provider's page is the one shown. */
  fun setVisible(visible: Boolean)
}

/** The provider counts as seen while its page is shown in the main window and that window is shown. */
class ProviderVisibilityManagerImpl(
  private val remoteProvider: RemoteProvider,
  windowManager: WindowManager,
  scope: CoroutineScope,
) : ProviderVisibilityManager {
  private val pageVisible = MutableStateFlow(false)

  init {
    combine(pageVisible, windowManager.windowState) { page, window -> page && window == WindowState.Shown }
      .distinctUntilChanged()
      .onEach { remoteProvider.setVisible(ProviderVisibilityState(it)) }
      .launchIn(scope)
  }

  override fun setVisible(visible: Boolean) {
    pageVisible.value = visible
  }
}
