/*
 * Starts the Compose application in a coroutine scope and gives the content three composition
 * locals: that scope, the rhizome context, and an action scope built from both.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.launchApplication
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Runs the Compose application until its last window closes and the exit trigger lets it finish.
 */
internal suspend fun ComposeWindowManager.runApplication(rhizomeContext: CoroutineContext, content: @Composable () -> Unit) = coroutineScope {
  // The composables can launch work tied to the lifetime of this coroutineScope.
  val appScope: CoroutineScope = this
  launchApplication {
    CompositionLocalProvider(
      LocalAppCoroutineScope provides appScope,
      LocalRhizomeContext provides rhizomeContext,
      LocalActionScope provides CoroutineScope(appScope.coroutineContext.plus(rhizomeContext)),
    ) {
      content()
    }
  }
  // This runs just after the launch. The enclosing coroutineScope still waits for the application
  // coroutine to finish.
  Logger.info(message = "Windows service has launched")
}
