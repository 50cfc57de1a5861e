package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.launchApplication
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

internal suspend inline fun CoroutineScope.composeWindowsServiceRun21(service: ComposeWindowsService, rhizomeContext: CoroutineContext) {
  launchApplication {
    // LocalActionScope joins the service scope's context with rhizomeContext; on duplicate keys
    // the rhizomeContext element wins.
    CompositionLocalProvider(
      LocalAppCoroutineScope provides service.coroutineScope,
      LocalRhizomeContext provides rhizomeContext,
      LocalActionScope provides CoroutineScope(service.coroutineScope.coroutineContext.plus(rhizomeContext)),
    ) {
      service.appImpl()
    }
  }
  // Runs once launchApplication has been called, before any window content is shown.
  Logger.info(message = "Windows service has launched")
}
