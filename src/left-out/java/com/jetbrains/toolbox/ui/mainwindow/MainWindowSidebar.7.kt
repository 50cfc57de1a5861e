/*
 * Lays out the main window sidebar as a column. The top part is a weighted, scrollable providers
 * body with a bottom blinker that appears while more content lies below. The bottom part is a
 * fixed footer holding self-update and the main menu. The mode spec and item text colour reach all
 * of this content through composition locals. Heights measured during layout are written into
 * remembered state, and that state decides on the next recomposition whether the blinker shows.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.defaultIslandPadding
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VerticalScrollable

/**
 * Falls back to a spec built from SidebarMode.default when no provider sits above the reader.
 */
private val LocalSidebarModeSpec: ProvidableCompositionLocal<SidebarModeSpec> =
  compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Defaults to Color.Unspecified, so readers outside the island get no forced text colour.
 */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

// Spacing and top padding of the footer column (self-update + main menu) below the scrollable body.
private val SidebarGap = 1.getUnit()

@Composable
private fun BoxScope.MainWindowSidebarIsland(
  modeSpec: SidebarModeSpec,
  sidebarItemTextColor: State<Color>,
  layoutDirection: LayoutDirection,
  i18n: I18n,
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
) {
  // The colour State is read here, so a change to it recomposes this provider and its readers.
  CompositionLocalProvider(
    LocalSidebarModeSpec provides modeSpec,
    LocalSidebarItemTextColor provides sidebarItemTextColor.value
  ) {
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Start and end are resolved against the layout direction, so they swap in right-to-left
      // layouts.
      val startPadding = defaultIslandPadding.calculateStartPadding(layoutDirection)
      val topPadding = defaultIslandPadding.calculateTopPadding()
      val endPadding = defaultIslandPadding.calculateEndPadding(layoutDirection)
      val bottomPadding = defaultIslandPadding.calculateBottomPadding()
      // With weight(1f) the scrollable box takes only the height left over after the footer, so
      // the footer always stays on screen.
      Box(modifier = Modifier.weight(1f)) {
        val scrollState = rememberScrollState()
        val scrollbarAdapter = rememberScrollbarAdapter(scrollState)
        // Both heights start at the same value, so the blinkers stay hidden until real
        // measurements arrive.
        val scrollableHeight = remember { mutableStateOf(Float.MIN_VALUE) }
        val scrollableContentHeight = remember { mutableStateOf(Float.MIN_VALUE) }

        // For example, with a viewport of 400 and content of 600, blinkers are enabled. The bottom
        // one shows while 400 plus the scroll offset is below 600, so it shows up to an offset of
        // 199 and hides at 200, the end of the content.
        val displayBlinkers = scrollableContentHeight.value > scrollableHeight.value
        val displayBottomBlinker =
          displayBlinkers && (scrollableHeight.value + scrollState.value) < scrollableContentHeight.value

        VerticalScrollable(
          adapter = scrollbarAdapter,
          modifier = Modifier
            .fillMaxHeight()
            .onGloballyPositioned {
              // The viewport height is recorded on every positioning pass, so resizing the window
              // updates the blinker check.
              scrollableHeight.updateScrollableHeight(it)
            }
        ) {
          // The content writes its own measured height into scrollableContentHeight. No bottom
          // padding is passed because the footer supplies it.
          SidebarScrollContent(
            scrollState = scrollState,
            startPadding = startPadding,
            topPadding = topPadding,
            endPadding = endPadding,
            scrollableContentHeight = scrollableContentHeight,
            i18n = i18n,
            listViewModel = listViewModel
          )
        }

        // It is declared after the scrollable inside the same Box, so it draws over the content,
        // inset to match the island's horizontal padding.
        DynamicBottomBlinker(
          visible = displayBottomBlinker,
          modifier = Modifier.padding(start = startPadding, end = endPadding)
        )
      }

      // Self-update and main menu stay below the scrollable area.
      SpacedColumn(
        spacing = SidebarGap,
        modifier = Modifier
          .padding(startPadding, SidebarGap, endPadding, bottomPadding)
          .clipToBounds()
      ) {
        // Receives the SpacedColumn's own scope so the callee can place children within it.
        SidebarSelfUpdateAndMenu(
          selfUpdateViewModel = selfUpdateViewModel,
          mainMenuViewModel = mainMenuViewModel,
          scope = this
        )
      }
    }
  }
}
