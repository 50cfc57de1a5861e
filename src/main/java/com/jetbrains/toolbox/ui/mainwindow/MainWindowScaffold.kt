/*
 * Lays out the main window as a sidebar and a page, split by a draggable handle, and drives the
 * layout from one MainWindowSidebarState. The composable first provides the header. It then runs a
 * responsive effect that reports sidebar mode changes back through the state's callback. Last, it
 * builds the split pane, whose initial width, double-click and drag handlers all come from that
 * same state.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.window.MainWindowSidebarState
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect

/**
 * Responsive scaffold for the main window
 *
 * This scaffold handles responsive sidebar work.
 *
 * @see com.jetbrains.toolbox.ui.window.MainWindowSidebarState
 */
@Composable
fun MainWindowScaffold(
    sidebar: MainWindowSidebarState,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    sidebarContent: @Composable BoxScope.() -> Unit,
    pageContent: @Composable BoxScope.() -> Unit,
) {
    ProvideMainWindowHeader(header)
    SidebarModeResponsiveEffect(sidebar.mode, onSidebarModeChange = sidebar.onResponsiveModeChange)
    HorizontalSplitPane(
        initialSidebarWidth = sidebar.animatedWidth,
        modifier = modifier,
        sidebarContent = { Box(Modifier.padding(bottom = mainWindowSidebarPadding.calculateBottomPadding())) { sidebarContent() } },
        mainContent = pageContent,
        onDragHandleDoubleClick = sidebar.onDoubleClick,
        onDragHandleDrag = sidebar.onDrag
    )
}

/**
 * The scaffold reads only the bottom value, wrapping sidebar content in a padded Box; 48 / 64.0 is
 * a Double division, giving 0.75 rather than an integer 0.
 */
val mainWindowSidebarPadding = PaddingValues(
    start = getUnit(48 / 64.0),
    bottom = getUnit(48 / 64.0)
)

/**
 * Provides the standard padding for contents in the main window page slot
 */
val mainWindowPagePadding = PaddingValues(
    start = getUnit(48 / 64.0),
    end = getUnit(48 / 64.0),
    bottom = getUnit(48 / 64.0)
)
