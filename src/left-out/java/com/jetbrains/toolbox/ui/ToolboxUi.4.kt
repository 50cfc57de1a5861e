/*
 * Builds the main window as a horizontal split pane, with the sidebar on the left and the current
 * screen on the right. FullWindowContent keeps its own copy of the sidebar mode, and the pane
 * width is derived from that copy. The header toggle, the pane's mode-change callback and the drag
 * callback all update the copy and report the new mode through setSidebarMode. Only a drag to a
 * free width writes through setSidebarWidth.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.compactSidebarWidth
import com.jetbrains.toolbox.ui.views.hiddenSidebarWidth
import com.jetbrains.toolbox.ui.window.SidebarModeSpec
import com.jetbrains.toolbox.ui.window.WideModeSidebar
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.tinylog.kotlin.Logger

/**
 * Holds the managers used to build the sidebar view models and to count sidebar drags.
 */
class ToolboxUi(
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
) {

    @Composable
    fun FullWindowContent(
        screen: Screen,
        navigator: Navigator,
        sidebarMode: SidebarMode,
        setSidebarMode: (SidebarMode) -> Unit,
        sidebarWidth: Dp,
        setSidebarWidth: (Dp) -> Unit,
        sidebarPadding: PaddingValues,
    ) {
        // Seeded from sidebarMode only once, because remember has no key, so later changes to the
        // sidebarMode parameter do not reset it. This copy, not the parameter, decides the width
        // and the mode given to WideModeSidebar.
        var sidebarModeCopy by remember { mutableStateOf(sidebarMode) }
        // Starts false so the first composition snaps to the width without animating. The toggle
        // and the pane's mode callback set it to true, and nothing here sets it back.
        var animateSidebarWidth by remember { mutableStateOf(false) }

        // calculate sidebar width
        val targetSidebarWidth = when (sidebarModeCopy) {
            SidebarMode.Compact -> compactSidebarWidth
            SidebarMode.Hidden -> hiddenSidebarWidth
            else -> sidebarWidth
        }
        // With snap the value jumps straight to the target. For example, toggling from Full at a
        // caller width of 300 dp makes the target compactSidebarWidth, and the width springs there
        // from 300 dp.
        val maybeAnimatedSidebarWidth by animateDpAsState(
            targetValue = targetSidebarWidth,
            animationSpec = if (animateSidebarWidth) spring(stiffness = Spring.StiffnessMediumLow) else snap()
        )

        // Any mode other than Full, including Hidden, toggles to Full, and Full toggles to
        // Compact, so the toggle never produces Hidden.
        val toggleSidebarStateAnimated = {
            val newSidebarMode = if (sidebarModeCopy == SidebarMode.Full) SidebarMode.Compact else SidebarMode.Full
            sidebarModeCopy = newSidebarMode
            setSidebarMode(newSidebarMode)
            animateSidebarWidth = true
        }

        // Supplies the navigator and a default indication to the toggle through composition locals
        // rather than as parameters.
        val sidebarHeader: @Composable () -> Unit = {
            CompositionLocalProvider(
                LocalNavigator provides navigator,
                LocalIndication provides rememberDefaultIndication(0.5.unit)
            ) {
                SidebarToggle(toggleSidebarStateAnimated)
            }
        }

        HorizontalSplitPane(
            sidebarWidth = maybeAnimatedSidebarWidth,
            header = sidebarHeader,
            onSidebarModeChange = { newSidebarMode: SidebarMode ->
                sidebarModeCopy = newSidebarMode
                setSidebarMode(newSidebarMode)
                animateSidebarWidth = true
            },
            first = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each view model is created inside remember, so the manager call runs once
                    // while this column stays in the composition, not on every recomposition.
                    val providersListViewModel = remember {
                        providerViewManager.providersListView()
                    }
                    val selfUpdateViewModel = remember {
                        toolboxAppViewManager.selfUpdateViewModel()
                    }
                    val mainMenuViewModel = remember {
                        toolboxAppViewManager.mainMenuViewModel()
                    }
                    // Passes the animation flag along with the mode so the sidebar content can
                    // follow the same width change.
                    WideModeSidebar(
                        providersListViewModel = providersListViewModel,
                        selfUpdateViewModel = selfUpdateViewModel,
                        mainMenuViewModel = mainMenuViewModel,
                        sidebarModeSpec = SidebarModeSpec(sidebarModeCopy, animateSidebarWidth),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(sidebarPadding)
                    )
                }
            },
            second = {
                MainContent(screen)
            },
            onSidebarWidthChange = { newSidebarWidth: Dp ->
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDrag)
                // dragging onto a fixed width switches the sidebar to the matching mode
                when (newSidebarWidth) {
                    // These branches match only exact equality with the fixed widths. They leave
                    // the stored free width untouched, so returning to Full restores the last
                    // dragged width.
                    compactSidebarWidth -> {
                        sidebarModeCopy = SidebarMode.Compact
                        setSidebarMode(SidebarMode.Compact)
                    }
                    hiddenSidebarWidth -> {
                        sidebarModeCopy = SidebarMode.Hidden
                        setSidebarMode(SidebarMode.Hidden)
                    }
                    else -> {
                        // Any other width, for example 250 dp, selects Full and stores 250 dp. The
                        // pane reaches that width only when the caller passes it back in as
                        // sidebarWidth.
                        sidebarModeCopy = SidebarMode.Full
                        setSidebarMode(SidebarMode.Full)
                        setSidebarWidth(newSidebarWidth)
                    }
                }
                Logger.info("Main sidebar dragged to $sidebarModeCopy mode (based on width: $newSidebarWidth)")
            },
        )
    }

}
