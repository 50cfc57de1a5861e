/*
 * Renders the wide window's tools list over a fake view model that holds no installed tools and
 * one available tool. Storage is set so that the available section is folded. The scene supplies
 * the composition locals the list reads: statistics, storage, settings, app scope, keyboard,
 * images and the highlight controller. The test checks that the empty-result message is absent at
 * first. It then enters text into the single text field through its semantics action and checks
 * that the message appears after the next render. The scene and the scope are torn down in
 * finally.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.theme.CrystalTheme

class WideWindowToolsListTest {
  @Test
  fun `text typed into the filter narrows the tools list`() {
    // A SupervisorJob keeps a failing child from cancelling its siblings; the scope is cancelled
    // at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Storage is backed by a JSON file in a fresh temporary directory and runs its coroutines in
    // the test scope.
    val storage = StorageManager(Files.createTempDirectory("storage").toOkioPath() / "storage.json", FileSystem.SYSTEM, scope)
    // The available tools section is folded, so its one tool shows only in the section's count
    storage.storage.value = storage.storage.value.copy(displayAvailableTools = false)
    val build = BuildNumber("1.1")
    // One available tool named The IDE with a description; its distribution id repeats the tool's
    // id, version and build.
    val tool = AvailableToolViewState(
      ToolId("IDE"), "The IDE", "Edits code", null, null, "1", build, null, null, emptyList(), null, DistributionId(ToolId("IDE"), "1", build),
    )
    // Only the getters the list reads get values: not remote, no installed tools, the one
    // available tool, no subscriptions and nothing opening.
    val toolsList = fake<ToolsListViewModel>(
      "isRemote" to false, "getInstalled" to MutableStateFlow(DisplayedInstalledTools.Tools(emptyList())),
      "getAvailable" to MutableStateFlow(DisplayedAvailable.Tools(listOf(tool), false)),
      "getAvailableSubscriptions" to MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.empty),
      "getCurrentlyOpening" to MutableStateFlow(emptySet<Any>()),
    )
    val scene = ImageComposeScene(800, 600) {
      // The logger's callback ignores every event, so statistics calls from the list have no
      // visible effect.
      CompositionLocalProvider(
        LocalStatisticsManager provides fake("getLogger" to FeatureUsageLogger(1, "session", "1.0", 0) {}),
        LocalStorageManager provides storage, LocalSettingsManager provides fake("getSettings" to MutableStateFlow(SelfSettings())),
        LocalAppCoroutineScope provides scope, LocalKeyboardRuntime provides KeyboardRuntime(),
        LocalImageResolver provides ImageResolver(ThemeData(dark = false)), LocalHighlightController provides HighlightControllerImpl(HighlightControllerInstance.MainWindow),
      ) {
        CrystalTheme { WideWindowToolsList(toolsList) }
      }
    }
    try {
      // Gathers the text of every merged semantics node as annotated strings, so a label is found
      // wherever it sits.
      fun texts() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.flatMap {
        it.config.getOrElse(SemanticsProperties.Text) { emptyList() }
      }
      scene.render()
      // Unfiltered, the list still has its one tool, so the empty-result message is absent.
      assertFalse(AnnotatedString("No tools found") in texts())

      // single requires exactly one node that accepts SetText, which is the filter field.
      val field = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.single { SemanticsActions.SetText in it.config }
      // Setting the text through semantics acts like typing it; "zzz" appears in neither the
      // tool's name nor its description.
      field.config[SemanticsActions.SetText].action!!(AnnotatedString("zzz"))
      // The list recomposes with the new filter before the texts are read again.
      scene.render()
      assertTrue(AnnotatedString("No tools found") in texts())
    } finally {
      scene.close()
      // Cancelled last, so storage and list coroutines stop with the test.
      scope.cancel()
    }
  }
}
