/*
 * Opens or brings back the main window and keeps one navigator tied to whether that window exists.
 * At construction a coroutine listens for show requests for the main window id and answers each
 * with showMainWindow. That method picks the start screen, reuses the stored navigator while the
 * window entity is present or builds a new one, and navigates only when an explicit screen
 * differs. It stores the navigator, then asks the compose window manager to show the window with
 * that navigator and this manager provided to the UI.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.MainWindowShell
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance

class MainWindowManagerImpl(
    private val ui: MainWindowShell,
    private val composeWindowManager: ComposeWindowManager,
    private val screenManager: ScreenManager,
    private val navigatorFactory: NavigatorFactory,
    scope: CoroutineScope,
) : MainWindowManager {

    /**
     * Looked up again on every read, so it tracks whether the main window is open right now.
     */
    private val windowEntity: WindowEntity?
        get() = WindowEntity.getOrNull(KnownWindowIds.mainWindow)

    private var _navigator: Navigator? = null

    /**
     * Returns null once the window entity is gone, even though _navigator still holds the old
     * instance.
     */
    override val navigator: Navigator?
        get() = if (windowEntity != null) _navigator else null

    override val highlightController: HighlightController = HighlightControllerImpl(HighlightControllerInstance.MainWindow)

    init {
        scope.launch {
            WindowShowRequestEntity.collectRequests(KnownWindowIds.mainWindow) { showMainWindow() }
        }
    }

    @Deprecated("Deprecated in supertype")
    override suspend fun showMainWindow(screen: Screen?, minimized: Boolean) {
        val effectiveStartScreen = screenManager.initialScreen(screen)
        // Reuse the existing navigator only while the main window is still open
        val navigator = _navigator?.takeIf { windowEntity != null }
            ?: navigatorFactory.createNavigator(KnownWindowIds.mainWindow, effectiveStartScreen)

        // Only an explicit screen forces navigation; with null, a reused navigator keeps whatever
        // screen it was on.
        if (screen != null && navigator.current.value != effectiveStartScreen) {
            navigator.navigate(effectiveStartScreen)
        }

        // Stored before the window is shown, so later requests reuse this same navigator.
        _navigator = navigator

        composeWindowManager.showWindow(
            id = KnownWindowIds.mainWindow,
            size = defaultMainWindowSize,
            minSize = minMainWindowSize,
            position = WindowPosition.PlatformDefault,
            placement = WindowPlacement.Floating,
            minimized = minimized,
            title = "Toolbox App",
            exceptionHandler = resetNavigatorExceptionHandler(navigator),
            resizable = true,
        ) { _ ->
            CompositionLocalProvider(
                LocalNavigator provides rememberSaveable { navigator },
                LocalMainWindowManager provides this@MainWindowManagerImpl,
            ) {
                ui.Show()
            }
        }
    }

}
