/*
 * Builds the Compose content for two hosts, a tray widget and a full application window. Both
 * entry points install composition locals, ask screenManager.initialScreen for a starting screen
 * and wrap the content in withHistoryNavigation, with back navigation allowed only when that
 * screen's allowNavigation is true. The full window stacks a weighted chrome area and a status bar
 * in a Column, then draws a header and the wide-mode sidebar over them in the same Box. Sidebar
 * mode and width are read from MainSidebarStateEntity and changed only inside changeDatabase
 * blocks. A local flag decides whether a width change animates with a spring or snaps.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.rendererFor
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.window.WideModeSidebar
import com.jetbrains.toolbox.ui.window.WideModeSidebarButton
import com.jetbrains.toolbox.ui.window.WindowHeaderGear
import com.jetbrains.toolbox.ui.window.WindowHeaderIcon
import com.jetbrains.toolbox.ui.window.WindowHeaderNavigationButtons
import com.jetbrains.toolbox.ui.window.WindowHeaderTitle
import com.jetbrains.toolbox.ui.window.responsive.sidebarModeForWidth
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.koin.core.Koin

/**
 * Holds the managers the UI reads from or reports to, plus the Koin container that render uses to
 * look up a renderer for each screen object.
 */
class ToolboxUi(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val koin: Koin,
) {

    /**
     * Renders whatever the navigator currently points at, after telling visibilityManager which
     * dev environment that screen belongs to.
     */
    @Composable
    private fun MainScreenBody() {
        val navigator = LocalNavigator.current
        val highlightRecompositions by settingsManager.settings.map { it.highlightRecompositions }.collectAsState(false)
        // Saveable state is stored per key here, so going back to a screen with the same id
        // restores the saved state it had before.
        val keyContainer = rememberSaveableStateHolder()
        // Only the destination's id is used, as the key for the saveable state below.
        val destination = navigator.current.collectAsState().value
        // if we are on any screen related to the given environment we are interested if it's open
        val currentOpenedDevEnv = navigator.current.mapState { screen ->
            if (screen is ManualDevEnvId) {
                // The branches are checked in order and the first match wins, so a screen matching
                // more than one type is treated as ManualDevEnvId first.
                screen.id
            } else if (screen is DevEnvironmentScreen) {
                // A DevEnvironmentScreen with no description content falls back to the same
                // "__NO_ENV__" id used for screens that belong to no environment.
                screen.environmentDescriptionContent?.id ?: DevEnvironmentId("__NO_ENV__")
            } else if (screen is PluginSettingsScreen) {
                // For example, a PluginSettingsScreen whose environmentId is "abc" maps to
                // DevEnvironmentId("abc"), and a null environmentId maps to the "__NO_ENV__" id.
                screen.environmentId?.let { DevEnvironmentId(it) } ?: DevEnvironmentId("__NO_ENV__")
            } else {
                DevEnvironmentId("__NO_ENV__")
            }
        }.collectAsState()
        // The call runs during composition, so it repeats on every recomposition of this body,
        // including recompositions where the id has not changed.
        visibilityManager.notifyEnvironmentOpened(currentOpenedDevEnv.value)
        // Keying by destination.id gives each screen its own saved state, while the content itself
        // reads navigator.current again when it renders.
        keyContainer.SaveableStateProvider(key = destination.id) { render(navigator.current.collectAsState().value) }
    }

    @Composable
    private fun render(data: Any) {
        // The renderer is looked up by the runtime class of data, so a subclass instance is
        // matched by its own class and not by a parent class.
        rendererFor(koin, data::class).render(data)
    }

    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        // rememberSaveable keeps one controller, created for the Widget instance, across
        // recompositions of the tray content.
        val highlightController = rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.Widget) }
        CompositionLocalProvider(
           LocalHighlightController provides highlightController,
           LocalProviderViewManager provides providerViewManager,
           LocalToolboxAppViewManager provides toolboxAppViewManager
        ) {
            // The starting screen comes from the screen passed in, and its allowNavigation flag
            // decides whether history navigation may go back.
            val initialScreen = screenManager.initialScreen(screen)
            withHistoryNavigation(allowBack = initialScreen.allowNavigation) {
                MainContent(initialScreen)
            }
        }
    }

    @Composable
    fun FullWindowContent(initialColumns: MainContentColumns) {
        // LocalColumns starts as the full column set. The details pane below overrides it with
        // only the details columns for its own subtree.
        CompositionLocalProvider(
            LocalColumns provides initialColumns,
            LocalToolboxAppViewManager provides toolboxAppViewManager,
            LocalProviderViewManager provides providerViewManager
        ) {
            WidgetThemeScope {
                val windowDescriptor = LocalWindowDescriptor.current

                // The history stack starts from the main column's screen, and that screen's
                // allowNavigation gates back navigation for the whole window.
                val screen = screenManager.initialScreen(initialColumns.main)
                withHistoryNavigation(allowBack = screen.allowNavigation) {
                    Box {
                        // Both values are delegated state reads, so a change to the stored mode or
                        // width recomposes this Box.
                        val sidebarMode by MainSidebarStateEntity.sidebarMode
                        val sidebarWidth by MainSidebarStateEntity.sidebarWidth
                        // Stays false except between a toggle click and the end of the resulting
                        // animation. This is what separates clicks from drags.
                        var animateSidebarWidth by remember { mutableStateOf(false) }
                        // The sidebar mode that fits the current window width decides which state gets toggled
                        val toggleSidebarState = {
                            changeDatabase {
                                // The window width picks which stored state flips. For example, if
                                // sidebarModeForWidth returns Full for the current width, the full
                                // state toggles, and for any other mode the compact state toggles.
                                val currentMode = sidebarModeForWidth(windowDescriptor.size.width)
                                if (currentMode == SidebarMode.Full) {
                                    MainSidebarStateEntity.toggleState()
                                } else {
                                    MainSidebarStateEntity.toggleCompactState()
                                }
                            }
                        }
                        // The flag is set before the toggle, so the recomposition caused by the
                        // new width already sees true and builds a spring animation.
                        val toggleSidebarStateAnimated = {
                            animateSidebarWidth = true
                            toggleSidebarState()
                        }
                        // Converts the stored numeric width to Dp.
                        val sidebarWidthDp = sidebarWidth.dp

                        // The sidebar gets this value. It animates toward the new size after a toggle
                        // click and follows other width changes, such as dragging, at once.
                        val animatedSidebarWidth =
                            animateDpAsState(
                                sidebarWidthDp,
                                animationSpec = if (animateSidebarWidth) spring(visibilityThreshold = Dp.VisibilityThreshold) else snap(),
                                finishedListener = { animateSidebarWidth = false }
                            )

                        // The chrome area takes all height left after the status bar, because of
                        // weight(1f), and the status bar keeps its own height at the bottom.
                        Column {
                            AppWindowChrome(
                                Modifier.weight(1f),
                                content = { modifier ->
                                    val navigationContainerColor = when (sidebarMode) {
                                        SidebarMode.Compact -> ToolboxTheme.colors.sidebar.tabContainer
                                        SidebarMode.Full -> JewelTheme.globalColors.panelBackground
                                    }
                                    CompositionLocalProvider(
                                        LocalNavigationContainerBackground provides navigationContainerColor,
                                    ) {
                                        Box(modifier) {
                                            // A Single layout fills the area with the main screen.
                                            // A Split layout shows the main screen on the left and
                                            // a details screen on the right.
                                            when (initialColumns) {
                                                is MainContentColumns.Single -> {
                                                    Box(
                                                        Modifier.fillMaxSize()
                                                    ) {
                                                        MainContent(initialColumns.main)
                                                    }
                                                }

                                                is MainContentColumns.Split -> {
                                                    WideModeSplit(
                                                        Modifier.fillMaxSize(),
                                                        left = {
                                                            when (initialColumns) {
                                                                is MainContentColumns.Split -> {
                                                                    MainContent(initialColumns.main)
                                                                }

                                                                else -> {}
                                                            }
                                                        },
                                                        right = {
                                                            when (initialColumns) {
                                                                is MainContentColumns.Split -> {
                                                                    CompositionLocalProvider(
                                                                        LocalColumns provides initialColumns.details
                                                                    ) {
                                                                        // The details pane has its own starting screen,
                                                                        // resolved from the details columns, independent of
                                                                        // the main pane's navigation.
                                                                        val detailsScreen =
                                                                            screenManager.initialScreen(
                                                                                initialColumns.details
                                                                            )
                                                                        // Holds the latest details screen, so the keyed
                                                                        // provider below always renders the current one
                                                                        // after recomposition.
                                                                        val currentScreen by rememberUpdatedState(
                                                                            detailsScreen
                                                                        )
                                                                        val stateHolder =
                                                                            rememberSaveableStateHolder()
                                                                        // Keying by the details screen's id keeps saved
                                                                        // state separate for each details screen shown in
                                                                        // this pane.
                                                                        stateHolder.SaveableStateProvider(key = currentScreen.id) {
                                                                            render(currentScreen)
                                                                        }
                                                                    }
                                                                }

                                                                else -> {}
                                                            }
                                                        }
                                                    )
                                                }

                                            }
                                        }
                                    }
                                }
                            )

                            // Padded by 8 dp on every side and stretched to the window width.
                            StatusBar(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = 8.dp.unit,
                                        vertical = 8.dp.unit,
                                    ),
                            )
                        }

                        // The header is declared after the Column in the same Box, so it draws
                        // over the chrome. Its start padding equals the sidebar width, so its
                        // contents begin to the right of the sidebar.
                        Header(
                            Modifier
                                .height(ToolboxTheme.metrics.size(40.dp.unit))
                                .padding(start = WideModeSidebar.width.unit),
                            left = {
                                HorizontalZebra(
                                    spacing = 2.5.unit,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The window icon is shown in the header only on Windows.
                                    if (Os.isWindows) {
                                        WindowHeaderIcon()
                                    }
                                    // A click first logs the sidebar toggle counter and then runs
                                    // the animated toggle.
                                    WideModeSidebarButton(
                                        onClick = {
                                            statisticsManager.logger.log(Fus.Counters.UI.mainSidebarToggleButtonClick)
                                            toggleSidebarStateAnimated()
                                        }
                                    )
                                    WindowHeaderNavigationButtons()
                                    WindowHeaderTitle(screenManager = screenManager)
                                }
                            },
                            right = {
                                WindowHeaderGear()
                            }
                        )

                        // Declared last in the Box, so the sidebar draws above the chrome and the
                        // header. Width changes from the sidebar go straight to storage without
                        // setting the flag, so a drag uses snap and the width follows the pointer
                        // at once. Mode changes are stored the same way through setState. A click
                        // on the sidebar runs the same animated toggle as the header button, but
                        // without logging the counter.
                        WideModeSidebar(
                            initialMode = sidebarMode,
                            animateSidebarWidth = animatedSidebarWidth,
                            onWidthChange = { newSidebarWidth ->
                                changeDatabase {
                                    MainSidebarStateEntity.setWidth(newSidebarWidth)
                                }
                            },
                            onModeChange = { newSidebarMode ->
                                changeDatabase {
                                    MainSidebarStateEntity.setState(newSidebarMode)
                                }
                            },
                            onClick = { toggleSidebarStateAnimated() }
                        )
                    }
                }
            }
        }
    }
}
