/*
 * Owns the tray icon and the tray widget window. The constructor registers the icon with
 * TrayIconManager and starts collecting WindowShowRequestEntity requests for the widget. Icon
 * clicks record the click point in lastTrayLocation, and showTrayWidget uses that point to pick
 * the screen, the size and the position. The navigator is kept in _navigator and reused only while
 * the widget's window entity exists. TrayWidgetPreloader composes the classic shell once in a
 * hidden window with its own id.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.display.DisplayManager
import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetup
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.TrayWidgetShell
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import com.jetbrains.toolbox.ui.tray.calcTrayNextGenWidgetSize
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetSize
import com.jetbrains.toolbox.ui.widget.components.WidgetContent
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The tray icon and the small window it opens next to it. The icon's menu lists the actions that
 * features add (customActions) and Quit; clicking the icon shows or hides the window.
 */
class TrayWidget(
    private val trayShell: TrayWidgetShell,
    private val settingsManager: SettingsManager,
    private val i18n: I18n,
    private val composeWindowManager: ComposeWindowManager,
    private val mainWindowManager: MainWindowManager,
    private val navigatorFactory: NavigatorFactory,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val trayIconManager: TrayIconManager,
    private val screenManager: ScreenManager,
    private val appLifecycleTracker: AppLifecycleTracker,
    private val customActions: List<TrayMenuExtraItem>,
    private val coroutineScope: CoroutineScope,
    private val toolboxAppViewManager: ToolboxAppViewManager,
) {
    /**
     * The entity is looked up again on every read, so this is null as soon as the widget's window
     * entity is gone.
     */
    private val windowEntity: WindowEntity?
        get() = WindowEntity.getOrNull(KnownWindowIds.trayWidget)

    /**
     * The navigator outlives the window. The navigator getter and showTrayWidget ignore it while
     * windowEntity is null, so a navigator from a closed window is not reused.
     */
    private var _navigator: Navigator? = null

    /**
     * The widget's navigator while its window is open, else null.
     */
    val navigator: Navigator?
        get() = if (windowEntity != null) _navigator else null

    /**
     * Where the tray icon was last clicked; the widget opens next to it.
     */
    private var lastTrayLocation: Point = Point.zero

    init {
        // The icon's callbacks are plain lambdas, so each one launches the suspending toggle or
        // show on coroutineScope instead of running it in place.
        trayIconManager.init {
            // menuActions() is evaluated when this TrayIcon is built, so each custom action's
            // available flag is read at that moment.
            TrayIcon(
                statisticsManager,
                osIntegrationManager,
                toggle = { location -> coroutineScope.launch { toggle(location) } },
                show = { location -> coroutineScope.launch { show(location) } },
                menuActions = menuActions(),
                coroutineScope = coroutineScope,
            )
        }
        coroutineScope.launch {
            // A show request from elsewhere opens the widget on its initial screen, placed from
            // the last recorded tray location.
            WindowShowRequestEntity.collectRequests(KnownWindowIds.trayWidget) { showTrayWidget(null) }
        }
    }

    /**
     * Unavailable custom actions are dropped, and Quit is always appended last. For example, with
     * two custom actions of which one is unavailable, the menu has two items: the available
     * action, then Quit.
     */
    private fun menuActions(): List<ContextMenuItem> =
        customActions.filter { it.available }.map { ContextMenuItem(it.name.localize(i18n)) { it.run() } } +
            ContextMenuItem(i18n.tr("Quit")) { appLifecycleTracker.uiExitRequest("Quit from the tray menu") }

    private suspend fun toggle(location: Point) {
        // Only a visible window is closed. A hidden but existing entity, or no entity at all, goes
        // to show().
        if (windowEntity?.isVisible == true) {
            // The widget is closed by deleting its window entity. The entity is looked up again
            // inside the change, so a window that is already gone is skipped.
            change { windowEntity?.delete() }
        } else {
            show(location)
        }
    }

    private suspend fun show(location: Point) {
        // The click point is recorded before showing, because showTrayWidget reads
        // lastTrayLocation for the screen, the size and the position.
        lastTrayLocation = location
        showTrayWidget(null)
    }

    /**
     * Opens the widget on [screen] (the initial screen when null), or brings the open one forward.
     */
    suspend fun showTrayWidget(screen: Screen?) {
        val effectiveStartScreen = screenManager.initialScreen(screen)
        // The existing navigator is reused only while the window entity exists. Otherwise a new
        // navigator starts at the effective start screen.
        val navigator = _navigator?.takeIf { windowEntity != null }
            ?: navigatorFactory.createNavigator(KnownWindowIds.trayWidget, effectiveStartScreen)
        // With a null screen, a reused navigator keeps its place. With an explicit screen, the
        // navigator moves there unless it already shows that screen.
        if (screen != null && navigator.current.value != effectiveStartScreen) {
            navigator.navigate(effectiveStartScreen)
        }
        // The navigator is stored after any navigation, so the public navigator returns the same
        // instance the window composes with.
        _navigator = navigator

        // Falls back to the default screen frames when the lookup for lastTrayLocation returns
        // null.
        val screenFrames = DisplayManager.getScreenFramesForPoint(lastTrayLocation) ?: DisplayManager.getDefaultScreenFrames()
        // The internal next-gen setting swaps the multi-screen widget for the one-screen sections widget.
        val nextGen = settingsManager.settings.value.internal.useNextGenWidget
        // The next-gen size depends only on the screen frames, while the classic size also takes
        // the click location into account.
        val size = if (nextGen) calcTrayNextGenWidgetSize(screenFrames) else calcTrayWidgetSize(lastTrayLocation, screenFrames)
        Logger.debug { "Showing the tray widget at $lastTrayLocation" }
        // The position is computed after the size because calcTrayWidgetPosition takes the size as
        // an input. The exception handler is bound to this navigator.
        composeWindowManager.showWindow(
            id = KnownWindowIds.trayWidget,
            size = size,
            position = calcTrayWidgetPosition(lastTrayLocation, size, screenFrames),
            title = "Toolbox App",
            undecorated = true,
            resizable = false,
            alwaysOnTop = true,
            closeOnFocusLost = true,
            exceptionHandler = resetNavigatorExceptionHandler(navigator),
        ) { _ ->
            CompositionLocalProvider(
                LocalNavigator provides rememberSaveable { navigator },
                LocalMainWindowManager provides mainWindowManager,
            ) {
                // Only the classic shell receives the requested screen; the next-gen content is
                // composed without it.
                if (nextGen) WidgetContent() else trayShell.Show(screen)
            }
        }
    }
}

/**
 * Composes the widget in a hidden window, so that classes and resources are loaded before the
 * first real show.
 */
internal class TrayWidgetPreloader(
    private val trayShell: TrayWidgetShell,
    composeSetup: CommonComposeSetup,
    private val composeWindowManager: ComposeWindowManager,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Returns the launched Job. The preload window uses its own id, so windowEntity and toggle
     * never treat it as the tray widget.
     */
    fun preload() = coroutineScope.launch {
        composeWindowManager.showWindow(
            id = KnownWindowIds.trayWidgetPreload,
            size = DpSize(TRAY_WIDGET_WIDTH, TRAY_WIDGET_HEIGHT),
            visible = false,
        ) { _ ->
            CompositionLocalProvider(LocalNavigator provides EmptyNavigator) {
                // Only the classic shell is preloaded, whatever the next-gen widget setting says.
                trayShell.Show(null)
            }
        }
    }
}
