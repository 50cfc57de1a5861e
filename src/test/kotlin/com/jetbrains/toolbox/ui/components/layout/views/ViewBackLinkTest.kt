/*
 * Builds the full application container in offline mode over a temporary data directory, opens a
 * tray-widget navigator at the main screen and navigates to a tool's versions page. A Compose
 * scene renders that page with the locals a window supplies. The test then looks for the single
 * clickable node whose text is the previous screen's localized title. It sends Escape through the
 * keyboard runtime and checks that the navigator is back on the starting screen. The scene and the
 * global Koin context are torn down in finally blocks, so a failure leaves neither running for
 * later tests.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxApplicationBootstrapDependencies
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.jetbrains.crystal.theme.CrystalTheme
import org.koin.core.context.stopKoin

/** A widget detail page (a tool's Other versions) links back to the screen before it, and Escape goes there. */
class ViewBackLinkTest {
  /**
   * A fresh temporary directory per test instance keeps files the container writes apart from any
   * real data location.
   */
  private val data = Files.createTempDirectory("data").toOkioPath()

  @OptIn(InternalComposeUiApi::class) // builds the Escape key-down event that the window hands to its keyboard runtime
  @Test
  fun `a detail page shows one link back and Escape goes back`() {
    // Delegates every path to StandardPaths except the data, cache and system locations, which are
    // moved into the temporary directory.
    val paths = object : WellKnownPaths by StandardPaths {
      override val toolboxDataLocation: Path = data
      override val toolboxCacheLocation: Path = data / "cache"
      override val toolboxSystemDataLocation: Path = data / "system"
    }
    val bootstrap = ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", FileSystem.SYSTEM)
    val koin = ToolboxContainerCreator.createFullToolboxContainer(
      bootstrap.module, CommandLine(arrayOf("--offline-mode")), javaClass.classLoader, emptyList(), submitExceptionsToAnalyzer = false
    )
    try {
      val navigator = koin.get<NavigatorFactory>().createNavigator(KnownWindowIds.trayWidget, Screen.Main)
      // Captured before navigating, so the Escape check can compare against the screen the page
      // should return to.
      val start = navigator.current.value
      val versions = Screen.NewToolVersions(null, ToolId("IDE"), "The IDE")
      navigator.navigate(versions)
      // The same runtime is provided to the scene and then driven directly, so the key only counts
      // as handled if the composed page hooked into it.
      val keyboard = KeyboardRuntime()
      val i18n = koin.get<I18nManager>().state.value
      // The locals a page reads from its window: navigator, keyboard, translations, images and theme
      val scene = ImageComposeScene(400, 600) {
        CompositionLocalProvider(
          LocalNavigator provides navigator, LocalKeyboardRuntime provides keyboard, LocalI18n provides i18n,
          LocalImageResolver provides ImageResolver(ThemeData(dark = false)),
        ) {
          CrystalTheme {
            val screen by navigator.current.collectAsState()
            // Only the versions page is composed; once the navigator moves elsewhere, this
            // composes nothing.
            if (screen == versions) View(screen) {}
          }
        }
      }
      try {
        // One render composes the page so its semantics nodes exist before they are searched.
        scene.render()
        // The expected link text is the previous screen's title localized with the same
        // translations the scene uses, so it matches whatever language the container loaded.
        val backText = navigator.previousScreen.value!!.navigationTitle.localize(i18n)
        // Merged semantics put a link's text and its click action on one node; exactly one such
        // node must carry the back title.
        val links = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.filter {
          SemanticsActions.OnClick in it.config && it.config.getOrElse(SemanticsProperties.Text) { emptyList() } == listOf(AnnotatedString(backText))
        }
        assertEquals(1, links.size)

        // The runtime must report the key-down as handled, and only then is the navigator's screen
        // compared.
        assertTrue(keyboard.handleKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown)))
        assertEquals(start, navigator.current.value)
      } finally {
        scene.close()
      }
    } finally {
      // Wrapped in runCatching, so an error while stopping the context does not replace the test's
      // own result.
      runCatching { stopKoin() }
    }
  }
}
