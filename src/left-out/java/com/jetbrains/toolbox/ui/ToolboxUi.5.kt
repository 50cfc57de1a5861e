/*
 * Builds the window content as a row holding a split pane, with the sidebar in the first pane and
 * the current screen in the second. The sidebar mode comes from the stored MainSidebarStateEntity,
 * or SidebarMode.default when there is none, and is kept in remembered state. That mode is mapped
 * to a target width, which animateDpAsState moves toward with either sidebarAnimationSpec or snap,
 * depending on a shared boolean state. Database writes are wrapped by changeDatabase and handed to
 * the header toggle, the splitter double-click and drag handlers, and the responsive mode effect,
 * all of which share sidebarModeState and animateSidebarWidthState.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.ex.compose.localWindowDescriptor
import com.jetbrains.toolbox.ex.compose.localWindowHeaderContentManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.compactSidebarWidth
import com.jetbrains.toolbox.ui.views.defaultSidebarWidth
import com.jetbrains.toolbox.ui.views.hiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect

/**
 * statisticsManager is used here to log the splitter double-click counter.
 */
class ToolboxUi constructor(
	private val statisticsManager: StatisticsManager
) {

    /**
     * The content of the whole window. Laying out the sidebar and the main screen.
     */
    @Composable
    private fun FullWindowContent(screen: Screen) {
        val headerContentManager = localWindowHeaderContentManager.current
        val navigator = localNavigator.current
        val windowDescriptor = localWindowDescriptor.current

        val sidebarState =
            MainSidebarStateEntity.singleOrNull()
        val savedMode = sidebarState?.mode ?: SidebarMode.default
        // Keyed on savedMode, so a different stored mode creates a fresh state seeded with it;
        // between such changes the callbacks below can set this state directly.
        val sidebarModeState = remember(savedMode) { mutableStateOf(savedMode) }
        val sidebarMode = sidebarModeState.sidebarModeOf()

        // Only Full mode reads the stored width; for example, Full with no stored entity gives
        // defaultSidebarWidth, while Compact always gives compactSidebarWidth.
        val sidebarWidth = when (sidebarMode) {
            SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: defaultSidebarWidth
            SidebarMode.Compact -> compactSidebarWidth
            SidebarMode.Hidden -> hiddenSidebarWidth
        }
        // Starts false; read through shouldAnimateSidebarWidth, it picks between the animated spec
        // and snap for the width animation below.
        val animateSidebarWidthState = remember { mutableStateOf(false) }
        val animSpec: AnimationSpec<Dp> = when {
            animateSidebarWidthState.shouldAnimateSidebarWidth() -> sidebarAnimationSpec()
            else -> snap()
        }
        // Remembered without keys so the finishedListener keeps one identity across
        // recompositions; it receives the Dp the animation settled on.
        val onSidebarWidthAnimated = remember {
            { dp: Dp ->
                animateSidebarWidthState.onSidebarWidthAnimated(dp)
            }
        }
        // Animates from the current width toward sidebarWidth whenever the target changes, using
        // the spec chosen in this composition.
        val sidebarWidthState = animateDpAsState(
            targetValue = sidebarWidth,
            animationSpec = animSpec,
            finishedListener = onSidebarWidthAnimated
        )

        // The inner lambda is rebuilt only when windowDescriptor changes, so changeDatabase gets a
        // stable change function otherwise.
        val applyToolbarToggleSidebar = changeDatabase(
            remember(windowDescriptor) {
                {
                    toggleSidebarChange(
                        windowDescriptor
                    )
                }
            }
        )

        // The header button and the splitter double-click both go through this wrapper, so both
        // toggles pass the shared animation flag.
        val applyToolbarToggleSidebarAnimate = remember(applyToolbarToggleSidebar) {
            { applyToolbarToggleSidebar.toggleSidebarAnimated(animateSidebarWidthState) }
        }

        // Runs during composition, so the header gets the current navigator and toggle callback on
        // every recomposition of this function.
        headerContentManager.updateContent {
            headerContent(navigator, this@ToolboxUi, applyToolbarToggleSidebarAnimate)
        }
        Row {
            val applyToolbarSetSidebarWidth =
                changeDatabase(
                    remember {
                        { newSidebarWidth: Dp ->
                            changeSidebarWidth(newSidebarWidth)
                        }
                    }
                )
            val applySetSidebarMode =
                changeDatabase(
                    remember { { newSidebarMode: SidebarMode -> changeSidebarMode(newSidebarMode) } }
                )
            val currentSidebarMode = sidebarModeState.sidebarModeOf()
            // Rebuilt only when the mode state or the mode applier changes; the responsive effect
            // calls it to switch modes.
            val allowSidebarModeChange = remember(
                sidebarModeState,
                applySetSidebarMode
            ) {
                { newSidebarMode: SidebarMode ->
                    updateSidebarMode(
                        applySetSidebarMode,
                        sidebarModeState,
                        animateSidebarWidthState,
                        newSidebarMode
                    )
                }
            }


			SidebarModeResponsiveEffect(
                sidebarMode = currentSidebarMode,
                updateSidebarMode = allowSidebarModeChange
            )
            // Insets of one unit at the start and bottom; the bottom value is reused for the
            // splitter modifier so the splitter matches the sidebar's bottom inset.
            val paddingValues = PaddingValues(
                start = 1.getUnit(),
                top = 0.getUnit(),
                end = 0.getUnit(),
                bottom = 1.getUnit()
            )
            val width = sidebarWidthState.animatedSidebarWidthOf()
            HorizontalSplitPane(
                firstContent = {
                    sidebarContent(
                        paddingValues,
                        this@ToolboxUi,
                        sidebarModeState,
                        animateSidebarWidthState,
                        this
                    )
                },
                secondContent = { screenContent(this@ToolboxUi, screen, this) },
                firstSize = width,
                splitterModifier = Modifier
                    .padding(bottom = paddingValues.calculateBottomPadding()),
                onDoubleClick = remember(this@ToolboxUi, applyToolbarToggleSidebarAnimate) {
                    {
                        // The counter is logged before the toggle is applied.
                        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
                        applyToolbarToggleSidebarAnimate()
                    }
                },
                onDrag = remember(
                    this@ToolboxUi,
                    sidebarModeState,
                    applySetSidebarMode,
                    applyToolbarSetSidebarWidth,
                ) {
                    { sidebarWidth ->
                        onSidebarDragged(
                            this@ToolboxUi,
                            applySetSidebarMode,
                            applyToolbarSetSidebarWidth,
                            sidebarModeState,
                            sidebarWidth
                        )
                    }
                },
            )
            // Keyed on Unit, so it runs once when the Row enters composition, using the
            // sidebarWidth captured in that first composition.
            LaunchedEffect(Unit) {
                syncSidebarWidth(sidebarWidth, sidebarModeState)
            }
        }
    }


}
