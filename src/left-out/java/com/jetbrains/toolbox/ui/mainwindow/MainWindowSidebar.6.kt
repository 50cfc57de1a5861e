/*
 * Builds the main window's sidebar as a column with two parts: a scrollable upper list and a
 * settings entry pinned below it. The list shows fixed entries for recents, tools and plugins,
 * entries supplied by SidebarItemEntity, and one entry per connection provider read from the
 * providers view model. Scroll state and two measured heights are held with remember so they
 * survive recomposition.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.layout.SpacedColumn

private val SidebarGap = 1.unit

// Sidebar of the main window: a scrollable list of navigation entries followed by the settings entry.
@Composable
fun MainWindowSidebar(
  i18n: I18n,
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
  modifier: Modifier = Modifier
) {
  val startPadding = 8.dp
  val topPadding = 16.dp
  val endPadding = 8.dp

  Column(
    modifier = modifier
  ) {

    // weight(1f) gives this box all height left after the settings column, so only the upper list
    // scrolls while settings stays at the bottom.
    Box(
      modifier = Modifier
        .weight(1f)
    ) {

      // Measured heights of the scroll viewport and of the scrolled content
      var scrollableHeight by remember { mutableStateOf(0f) }
      var scrollableContentHeight by remember { mutableStateOf(0f) }
      val scrollState = rememberScrollState()

      // This box reports the viewport's size in pixels into scrollableHeight each time its layout
      // position is settled.
      Box(
        modifier = Modifier
          .onGloballyPositioned {
            scrollableHeight = it.size.height.toFloat()
          }
      ) {

        val density = LocalDensity.current

        SpacedColumn(
          SidebarGap,
          Modifier
            .verticalScroll(scrollState)
            .padding(start = startPadding, top = topPadding, end = endPadding)
            .onGloballyPositioned {
              // The content height in pixels has the top padding added after converting it with
              // the current density; for example, 400 px of content at density 2 gives 400 + 32 =
              // 432.
              scrollableContentHeight = it.size.height.toFloat() + with(density) { topPadding.toPx() }
            }
        ) {

          SidebarItem(
            text = i18n.tr("Recents"),
            iconSource = getUiImage(GenericImageKeys.running),
            screen = Screen.Recents
          )

          // Only entities placed after recents are shown here, ordered by their text with plain
          // string comparison, so the order is case-sensitive.
          SidebarItemEntity.entities(SidebarItemEntity.PositionToDisplay.AfterRecents).sortedBy { it.text }.forEach { entity ->
            SidebarItem(text = entity.text, iconSource = entity.iconSource, screen = Screen.RhizomeBacked(entity.screen))
          }

          SidebarSeparator()

          SidebarItem(
            text = i18n.tr("Tools"),
            iconSource = getUiImage(GenericImageKeys.local),
            screen = Screen.Main
          )

          // Collecting the state recomposes the sidebar whenever the provider list changes.
          val listState by listViewModel.state.collectAsState()
          // With no providers, both the "Connections" separator and its entries are skipped, but
          // the separators around them still show.
          listState.takeIf { it.isNotEmpty() }?.let { providers ->
            SidebarSeparator(i18n.tr("Connections"))

            providers.forEach { provider ->
              SidebarItem(
                text = provider.description,
                iconSource = provider.icon?.let { icon -> getUiImage(icon) },
                screen = Screen.GatewayProvider(provider.providerId)
              )
            }
          }

          SidebarSeparator()

          SidebarItem(
            text = i18n.tr("Plugins"),
            iconSource = getUiImage(GenericImageKeys.plugin),
            screen = Screen.GatewayPlugins
          )
        }
      }
    }

    // The settings entry sits outside the scroll area.
    SpacedColumn(SidebarGap) {
      SettingsSidebarItem(selfUpdateViewModel, mainMenuViewModel)
    }
  }

}
