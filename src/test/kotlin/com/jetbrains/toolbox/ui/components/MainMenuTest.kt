/*
 * Renders MainMenu in an off-screen Compose scene whose fake callbacks report an available update.
 * It rests the pointer on the update's help icon and checks that the help shows the running build
 * and the offered version. The composition locals give the menu an action scope, a keyboard
 * runtime, a shortcut resolver with no shortcuts and a light image resolver. The scene is closed
 * and the scope cancelled in finally.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.theme.CrystalTheme

class MainMenuTest {
    @Test
    fun `the help of an offered update names the running build as the current version`() {
        // Only an update offered at version 9.9.9.99999 matters here; the other fields hold empty
        // or false values.
        val updates = SelfUpdateViewState(
            updateRunning = false, updateAvailable = true, downloadingProgress = null, updateDownloaded = false,
            directoryIsNotWritable = false, version = "9.9.9.99999", nameAndVersion = "Toolbox App 9.9.9.99999", whatsNew = null,
            updateToOptions = emptyList(), selectedUpdateToOption = InstalledToolSettingsViewState.UpdateOption(0, "", "", false, false),
            activeConnectionsCount = 0, nonIdleTools = emptyList(), viewStateLoading = false,
        )
        // Each pair answers the getter of that name; the self-update view model's state is a flow
        // of the state above.
        val callbacks = fake<MainMenuCallbacks>(
            "getSelfUpdateViewModel" to fake<SelfUpdateViewModel>("getState" to MutableStateFlow(updates)),
            "getMainMenuViewModel" to fake<MainMenuViewModel>(), "getStatisticsManager" to fake<StatisticsManager>(),
            "getActiveAccount" to Account.JetBrainsAnonymous, "getOverriddenAuthNotification" to false, "isCheckingForUpdate" to false,
        )
        val scope = CoroutineScope(Job())
        val scene = ImageComposeScene(800, 800) {
            CompositionLocalProvider(
                LocalActionScope provides scope, LocalKeyboardRuntime provides KeyboardRuntime(), LocalDirectShortcutResolver provides DirectShortcutResolver(emptyList()),
                LocalImageResolver provides ImageResolver(ThemeData(dark = false)),
            ) {
                CrystalTheme {
                    // The menu is expanded from the start, so its items are composed at the first
                    // render.
                    MainMenu(callbacks, expanded = mutableStateOf(true)) {}
                }
            }
        }
        try {
            scene.render()
            // Unmerged nodes, so the icon's content description is found on a node of its own.
            fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            // The update item's help opens while the pointer rests on its icon
            val help = nodes().single { it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } == listOf("What's new in this update") }
            // The pointer moves to the centre of the icon's bounds in window coordinates.
            scene.sendPointerEvent(PointerEventType.Move, help.boundsInWindow.center)
            scene.render()
            // The first render handles the move. After a second of real time, the next render
            // composes the help, which shows after a delay.
            Thread.sleep(1000)
            scene.render()
            val texts = nodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            // Build.buildNumber is the running build, so the expected text is computed; the
            // collected texts go into the failure message.
            assertTrue("${Build.buildNumber.value} → 9.9.9.99999" in texts, texts.toString())
        } finally {
            scene.close()
            scope.cancel()
        }
    }
}
