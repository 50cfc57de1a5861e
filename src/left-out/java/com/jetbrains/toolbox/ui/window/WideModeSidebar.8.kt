/*
 * Builds the wide-mode sidebar as a column with a scrollable providers panel above a footer that
 * holds the self-update and main-menu content. The scroll area takes whatever height the footer
 * leaves. On each layout pass it records its own height and its content's height in remembered
 * state. Those two heights and the scroll offset decide whether the bottom blinker is shown.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.DefaultIslandPadding
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Used both as the spacing inside the footer and as its top padding, which separates the footer
 * from the scroll area.
 */
private val SidebarGap = 1.unit

@Composable
private fun WideModeSidebarContent(
  layoutDirection: LayoutDirection,
  i18n: I18n,
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel
) {
  Column {
    // Start and end are resolved against layoutDirection, so they swap in right-to-left layouts.
    // Top padding goes inside the scrolled content and bottom padding goes only under the footer.
    val startPadding = DefaultIslandPadding.calculateStartPadding(layoutDirection)
    val topPadding = DefaultIslandPadding.calculateTopPadding()
    val endPadding = DefaultIslandPadding.calculateEndPadding(layoutDirection)
    val bottomPadding = DefaultIslandPadding.calculateBottomPadding()

    // weight(1f) gives the scroll area only the height left after the footer is measured, so the
    // footer stays visible.
    Box(modifier = Modifier.weight(1f)) {
      val scrollState = rememberScrollState()
      val verticalScrollbarAdapter = rememberScrollbarAdapter(scrollState)
      // Both heights start at Float.MIN_VALUE, the smallest positive float, so before the first
      // layout the content is not taller and no blinker shows.
      var scrollableHeight by remember { mutableStateOf(Float.MIN_VALUE) }
      var scrollableContentHeight by remember { mutableStateOf(Float.MIN_VALUE) }
      // Example: with a 400 viewport and 600 of content, an offset of 150 gives 550 < 600 and the
      // blinker shows. At an offset of 200 it hides.
      val displayBlinkers = scrollableContentHeight > scrollableHeight
      // Content still extends below the visible area
      val displayBottomBlinker = displayBlinkers && scrollableHeight + scrollState.value < scrollableContentHeight
      VerticalScrollable(
        verticalScrollbarAdapter,
        modifier = Modifier.fillMaxHeight().onGloballyPositioned {
          scrollableHeight = it.size.height.toFloat()
        }
      ) {
        Column(
          modifier = Modifier
            .verticalScroll(scrollState)
            .onGloballyPositioned { scrollableContentHeight = it.size.height.toFloat() }
        ) {
          Spacer(Modifier.height(topPadding))
          SidePanelContent(startPadding, endPadding, i18n, listViewModel)
        }
      }

      // Placed after the scrollable in the Box so it draws on top, inset like the panel.
      DynamicBottomBlinker(displayBottomBlinker, Modifier.padding(start = startPadding, end = endPadding))
    }

    VerticalZebra(
      SidebarGap,
      Modifier.padding(start = startPadding, top = SidebarGap, end = endPadding, bottom = bottomPadding).clipToBounds()
    ) {
      SidebarFooterContent(selfUpdateViewModel, mainMenuViewModel)
    }
  }
}
