package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

/**
 * Follows the frontend dialogs the main process asks for. This build has no separate UI process:
 * while the internal "Allow frontend process" setting is on, the dialogs are shown by the
 * embedded frontend window worker of this process.
 */
class FrontendLauncher(koin: Koin) {
  init {
    koin.get<CoroutineScope>().launch {
      asValuesFlow(query { FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty() })
        .distinctUntilChanged()
        .collect { waiting ->
          if (waiting) Logger.info("Frontend dialogs are waiting; they are shown in this process")
        }
    }
  }
}
