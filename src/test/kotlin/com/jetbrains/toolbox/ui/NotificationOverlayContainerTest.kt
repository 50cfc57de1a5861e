package com.jetbrains.toolbox.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.showInfoNotification
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import fleet.kernel.withTransactor
import java.util.Collections
import java.util.Enumeration
import java.util.Locale
import java.util.ResourceBundle
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.theme.CrystalTheme

/** A notice that another thread deletes while the window draws it (as a newer notice does) is drawn as it was, and the drawing goes on. */
class NotificationOverlayContainerTest {
  @Test
  fun `a notice deleted while it is drawn is drawn as it was`() = runBlocking {
    withTransactor { transactor ->
      val notice = transactor.changeNow { showInfoNotification(trl("Saved")) }
      // The title's translation is the moment at which the other thread deletes the notice
      val catalog = object : ResourceBundle() {
        override fun handleGetObject(key: String): Any? = null.also { if (key == "Saved") thread { transactor.changeNow { delete(notice) } }.join() }
        override fun getKeys(): Enumeration<String> = Collections.emptyEnumeration()
      }
      // The context the program gives its windows (the kernel and the composition's data source)
      val ui = CoroutineScope(Job())
      val rhizome = RhizomeComposeContextProvider(coroutineContext, ui).rhizomeContext.await()
      // A window composes on the event thread, outside the kernel's coroutines
      lateinit var scene: ImageComposeScene
      SwingUtilities.invokeAndWait { scene = ImageComposeScene(400, 300) {
        CompositionLocalProvider(
          LocalI18n provides I18n(Locale.ENGLISH, catalog), LocalRhizomeContext provides rhizome,
          LocalImageResolver provides ImageResolver(ThemeData(dark = false)),
        ) {
          CrystalTheme { NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {} }
        }
      } }
      try {
        SwingUtilities.invokeAndWait { scene.render() }
        assertFalse(notice.exists())
        val texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.flatMap {
          it.config.getOrElse(SemanticsProperties.Text) { emptyList() }
        }
        assertTrue(AnnotatedString("Saved") in texts)
      } finally {
        scene.close()
        ui.cancel()
      }
    }
  }

  /** The progress notice of a task that the user cancels goes away with the task. */
  @Test
  fun `a progress notice goes away when its task is cancelled`() = runBlocking {
    withTransactor {
      val manager = NotificationManagerImpl(MutableStateFlow(I18n(Locale.ENGLISH)), this, coroutineContext.kernelCoroutineContext())
      val shown = CompletableDeferred<Unit>()
      val task = launch { manager.withProgressNotification(trl("Copying"), trl("Copying files")) { shown.complete(Unit); awaitCancellation() } }
      shown.await()
      task.cancelAndJoin()
      assertTrue(NotificationEntity.all().isEmpty())
    }
  }
}
