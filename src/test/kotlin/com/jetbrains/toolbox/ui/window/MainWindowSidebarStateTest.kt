/*
 * Checks that the main window sidebar state reports its width once through the usage logger after
 * a drag. It runs inside a transactor and builds a Rhizome compose context on a separate UI scope.
 * The sidebar state is composed in a scene on the Swing event thread, and every logged event is
 * captured. After a drag to 220 dp, frames are rendered for about two seconds, and exactly one
 * main-sidebar-state event carrying width 220 is expected.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import fleet.kernel.withTransactor
import java.util.Collections
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive

class MainWindowSidebarStateTest {
  @Test
  fun `a drag to a new full width reports the sidebar state with that width`() = runBlocking {
    withTransactor {
      // A synchronized list, so the logger's appends and the test's read need no other locking.
      val events = Collections.synchronizedList(mutableListOf<LogEvent>())
      val statisticsManager = fake<StatisticsManager>("getLogger" to FeatureUsageLogger(1, "session", "1.0", 0) { events += it })
      // A plain Job, cancelled in finally, owns the UI-side coroutines of the Rhizome context.
      val ui = CoroutineScope(Job())
      // Awaited before any composition, so the scene always gets a ready context.
      val rhizome = RhizomeComposeContextProvider(coroutineContext, ui).rhizomeContext.await()
      // Both are assigned inside invokeAndWait lambdas and read after them, hence lateinit.
      lateinit var sidebar: MainWindowSidebarState
      lateinit var scene: ImageComposeScene
      // A window composes and takes clicks on the event thread, outside the kernel's coroutines
      SwingUtilities.invokeAndWait { scene = ImageComposeScene(800, 600) {
        CompositionLocalProvider(LocalRhizomeContext provides rhizome, LocalWindowDescriptor provides fake()) {
          sidebar = rememberMainWindowSidebarState(statisticsManager)
        }
      } }
      try {
        SwingUtilities.invokeAndWait { scene.render() }
        SwingUtilities.invokeAndWait { sidebar.onDrag(220.dp) }
        // The state is reported once it has stayed the same for 500 ms
        repeat(40) { delay(50); SwingUtilities.invokeAndWait { scene.render() } }
        val states = events.filter { it.event.id == Fus.States.UI.mainSidebarState.eventId }.map { it.event.data["width"] }
        // A single entry means the width was reported once, as a JSON number.
        assertEquals(listOf<Any?>(JsonPrimitive(220)), states)
      } finally {
        scene.close()
        ui.cancel()
      }
    }
  }
}
