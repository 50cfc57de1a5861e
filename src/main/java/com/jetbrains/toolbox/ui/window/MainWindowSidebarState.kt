/*
 * Builds the main window's sidebar state for Compose by reading the persisted mode and width from
 * MainSidebarStateEntity. It keeps a local copy of the mode so the view updates without waiting
 * for the stored value, and it turns the mode into a width that animates only after user actions.
 * Drags and responsive mode changes write both the local copy and the database through
 * changeDatabase. A toggle writes only the database, and the copy follows when the stored mode
 * changes. A launched effect logs settled mode and width changes to statistics, and
 * MainWindowSidebarState bundles the values and callbacks for the view.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.compactSidebarWidth
import com.jetbrains.toolbox.ui.views.defaultSidebarWidth
import com.jetbrains.toolbox.ui.views.hiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.sidebarModeForWidth
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import org.tinylog.kotlin.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun rememberMainWindowSidebarState(
    statisticsManager: StatisticsManager
): MainWindowSidebarState {
    val windowDescriptor = LocalWindowDescriptor.current
    val mainSidebarStateEntity = MainSidebarStateEntity.singleOrNull()
    val sidebarMode = mainSidebarStateEntity?.mode ?: SidebarMode.default

    // The copy is rebuilt from the stored mode whenever that mode's ordinal changes, so database
    // writes such as a toggle overwrite it. onModeChange and onDrag set the copy directly as well
    // as writing the database.
    var sidebarModeCopy by remember(sidebarMode.ordinal) { mutableStateOf(sidebarMode) }

    val sidebarWidth = when (sidebarModeCopy) {
        // Only Full mode uses the stored width, falling back to defaultSidebarWidth when no entity
        // exists; Compact and Hidden always use their fixed constants.
        SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: defaultSidebarWidth
        SidebarMode.Compact -> compactSidebarWidth
        SidebarMode.Hidden -> hiddenSidebarWidth
    }

    // While this is false, width changes snap instead of animating, which covers the first
    // composition and drags. Toggles and responsive mode changes set it to true, and
    // finishedListener clears it once the animation ends.
    var animateSidebarWidth by remember { mutableStateOf(false) }

    val animatedSidebarWidth = animateDpAsState(
        targetValue = sidebarWidth,
        animationSpec = if (animateSidebarWidth) sidebarAnimationSpec() else snap(),
        finishedListener = { animateSidebarWidth = false }
    )

    val toggleSidebarState = changeDatabase {
        // The toggle kind depends on the current window width: if that width calls for Full,
        // toggleState is used, otherwise toggleCompactState.
        val sidebarMode = sidebarModeForWidth(windowDescriptor.size.width)
        if (sidebarMode == SidebarMode.Full) {
            MainSidebarStateEntity.toggleState()
        } else {
            MainSidebarStateEntity.toggleCompactState()
        }
    }

    // The flag is set before the database write so that the width change the write causes is
    // animated with sidebarAnimationSpec rather than snapped.
    val toggleSidebarStateAnimated = {
        animateSidebarWidth = true
        toggleSidebarState()
    }

    val setSidebarWidth = changeDatabase { newSidebarWidth: Dp ->
        MainSidebarStateEntity.setWidth(newSidebarWidth)
    }
    val setSidebarMode = changeDatabase { newSidebarMode: SidebarMode ->
        MainSidebarStateEntity.setState(newSidebarMode)
    }

    val onModeChange: (SidebarMode) -> Unit = { newSidebarMode ->
        sidebarModeCopy = newSidebarMode
        setSidebarMode(newSidebarMode)
        animateSidebarWidth = true
    }

    val onDoubleClick = {
        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
        toggleSidebarStateAnimated()
    }

    val onDrag = { newSidebarWidth: Dp ->
        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDrag)
        when (newSidebarWidth) {
            compactSidebarWidth -> {
                sidebarModeCopy = SidebarMode.Compact
                setSidebarMode(SidebarMode.Compact)
            }
            hiddenSidebarWidth -> {
                sidebarModeCopy = SidebarMode.Hidden
                setSidebarMode(SidebarMode.Hidden)
            }
            else -> {
                sidebarModeCopy = SidebarMode.Full
                setSidebarMode(SidebarMode.Full)
                setSidebarWidth(newSidebarWidth)
            }
        }
        Logger.info("Main sidebar dragged to $sidebarModeCopy mode (based on width: $newSidebarWidth)")
    }
    // Lambdas are passed instead of values so the long-lived effect reads the current mode and
    // width as snapshot state.
    SidebarStateFusEffect(
        statisticsManager = statisticsManager,
        mode = { sidebarModeCopy },
        fullWidth = { sidebarWidth }
    )

    return MainWindowSidebarState(
        sidebarMode = sidebarModeCopy,
        sidebarWidth = animatedSidebarWidth.value,
        sidebarAnimate = animateSidebarWidth,
        toggleSidebar = toggleSidebarStateAnimated,
        onModeChange = onModeChange,
        onDoubleClick = onDoubleClick,
        onDrag = onDrag
    )
}

@Composable
private fun SidebarStateFusEffect(
    statisticsManager: StatisticsManager,
    mode: () -> SidebarMode,
    fullWidth: () -> Dp
) {
    // The effect is launched once, so it reads the latest lambdas through these states.
    val currentMode by rememberUpdatedState(mode)
    val currentFullWidth by rememberUpdatedState(fullWidth)
    LaunchedEffect(Unit) {
        // Reports settled sidebar state changes, skipping the initial value
        snapshotFlow {
            val sidebarMode = currentMode()
            // Width is reported only in Full mode, truncated to whole dp (for example 251.7.dp
            // gives 251); in other modes it is null.
            val sidebarWidth = if (sidebarMode == SidebarMode.Full) currentFullWidth().value.toInt() else null

            // drop(1) skips the value present at launch, and debounce waits until changes pause
            // for 500 ms. distinctUntilChanged then suppresses a pair equal to the last one
            // reported, so changes that settle back to it log nothing.
            sidebarMode to sidebarWidth
        }.drop(1).debounce(500.toDuration(DurationUnit.MILLISECONDS)).distinctUntilChanged().collect { (mode, width) ->
            val sidebarState = when (mode) {
                SidebarMode.Hidden -> FusEnums.SidebarState.Hidden
                SidebarMode.Compact -> FusEnums.SidebarState.Compact
                SidebarMode.Full -> FusEnums.SidebarState.Full
            }

            statisticsManager.logger.logVararg(Fus.States.UI.mainSidebarState) {
                this.state = sidebarState
                this.width = width
            }
        }
    }
}

/**
 * The main window sidebar's mode and width, and what the user's clicks and drags do to them.
 */
class MainWindowSidebarState(
    sidebarMode: SidebarMode,
    sidebarWidth: Dp,
    sidebarAnimate: Boolean,
    private val toggleSidebar: () -> Unit,
    onModeChange: (SidebarMode) -> Unit,
    val onDoubleClick: () -> Unit,
    val onDrag: (Dp) -> Unit,
) {
    val mode: SidebarMode = sidebarMode
    val animatedWidth: Dp = sidebarWidth
    /**
     * The spec carries the animate flag with the mode, so the view knows whether this mode change
     * should animate.
     */
    val modeSpec: SidebarModeSpec = SidebarModeSpec(sidebarMode, sidebarAnimate)

    /**
     * Called when the window's width asks for another mode.
     */
    val onResponsiveModeChange: (SidebarMode) -> Unit = onModeChange

    /**
     * This runs the animated toggle, which turns on animation before writing the toggled state to
     * the database.
     */
    fun onToggle() = toggleSidebar()
}
