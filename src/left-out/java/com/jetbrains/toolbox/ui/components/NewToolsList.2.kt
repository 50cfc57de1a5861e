/*
 * Renders the tools list by collecting installed and available tools from the view model, keeping
 * installed tools that match the filter and ranking available tools by match. When both results
 * are empty it shows only a message. Otherwise it works out whether the available section is
 * expanded and hosts an uninstall dialog driven by a nullable state. It lays the content out in a
 * scrollable column that gives descendants the viewport size and scroll state through composition
 * locals. While informational onboarding is unfinished, it remembers the first idle installed
 * tool.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOnboardingManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.viewmodel.rankedByMatch
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * These locals have no default, so reading them outside the provider set up below fails through
 * error.
 */
private val LocalViewportSize = compositionLocalOf<IntSize> { error("Missing viewport size") }
private val LocalViewportScrollState = compositionLocalOf<ScrollState> {
  error("Missing viewport scroll state")
}

@Composable
fun NewToolsList(
  toolsListViewModel: ToolsListViewModel,
  filter: String = "",
  scrollState: ScrollState = rememberScrollState(),
  onToolLaunching: () -> Unit = { },
  onToolLaunched: () -> Unit = { },
  onToolInstalling: () -> Unit = { },
) {
  val onboardingManager = LocalOnboardingManager.current
  val statisticsManager = LocalStatisticsManager.current
  val storageManager = LocalStorageManager.current
  val density = LocalDensity.current.density
  val i18n = LocalI18n.current

  val installedTools by toolsListViewModel.installed.collectAsState()
  val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()

  //with this we preserve which tool is the first in the listing
  val firstInstalledEntryModelState = remember {
    // This initial value is computed only once. It is null when onboarding is already finished,
    // and also when no installed tool is Idle at the first composition.
    mutableStateOf(
      if (informationalOnboardingFulfilled)
        null
      else
        installedTools.firstOrNull { it.state is ChannelState.Idle }
    )
  }

  val availableTools by toolsListViewModel.available.collectAsState()
  var size by remember { mutableStateOf(IntSize.Zero) }

  val scope = rememberCoroutineScope()
  val listIsFiltered = filter.isNotEmpty()


  // This covers a first composition that ran before any Idle installed tool was present. The block
  // writes only while the value is null, so once a tool is chosen it stays put here even if the
  // list reorders.
  if (!informationalOnboardingFulfilled && firstInstalledEntryModelState.value == null) {
    firstInstalledEntryModelState.value = installedTools.firstOrNull { it.state is ChannelState.Idle }
  }

  val shownInstalledTools = installedTools.filter { it.matches(filter) }
  val filteredAvailableTools = availableTools.rankedByMatch(filter)

  // This is true only when both the shown installed list and the ranked available list are empty.
  val noToolsFound = shownInstalledTools.isEmpty() && filteredAvailableTools.isEmpty()

  if (noToolsFound) {
    NoToolsMessage()
  } else {
    val storage by storageManager.storage.collectAsState()

    val anyUnseenFreshTools = filteredAvailableTools.any { it.isFresh() }

    //filter dependent availability of the available tools
    val filterDependentAvailableToolsVisibility = remember(filter, filteredAvailableTools.size) {
      // if filter is empty, use the visibility set by user, but if we have any tool passing the filter we expand the available tools,
      // otherwise we don't expand them.
      mutableStateOf(if (filter.isEmpty()) null else filteredAvailableTools.isNotEmpty())
    }
    // The remember is keyed on the filter and the match count, so any change to either resets the
    // state that the content may have written. For example, a filter with 2 matches gives true and
    // expands the section, and one with 0 matches gives false. An empty filter gives null, which
    // falls back to storage.displayAvailableTools.
    val filterVisibility = filterDependentAvailableToolsVisibility.value
    val finalAvailableToolsVisibility by rememberUpdatedState(
      filterVisibility ?: storage.displayAvailableTools
    )

    // A non-null value is the tool the dialog targets. Both uninstall and cancel reset it to null.
    var newUninstallingToolState by remember {
      mutableStateOf<NewToolUninstallInfo?>(null)
    }

    UninstallToolDialog(
      newUninstallingToolState,
      canUninstall = {
        val channelId = newUninstallingToolState
        if (channelId != null) {
          // When no tool is selected, Success is returned so the dialog has a result to show.
          toolsListViewModel.canUninstall(channelId.channelId)
        } else {
          UninstallResult.Success
        }
      },
      uninstall = {
        val channelId = newUninstallingToolState
        if (channelId != null) {
          toolsListViewModel.uninstall(channelId.channelId)
        }
        newUninstallingToolState = null
      },
      cancel = {
        newUninstallingToolState = null
      }
    )

    val modifier = Modifier.fillMaxSize().onGloballyPositioned {
      // Pixels are divided by density and truncated toward zero. For example, 1080 px at density
      // 2.5 gives 432.
      size = IntSize((it.size.width / density).toInt(), (it.size.height / density).toInt())
    }

    ScrollableColumn(
      modifier = modifier,
      scrollState = scrollState,
    ) {
      // The size is only set in onGloballyPositioned, so the first composition provides
      // IntSize.Zero until layout reports.
      CompositionLocalProvider(
        LocalViewportSize provides size,
        LocalViewportScrollState provides scrollState,
      ) {
        // Both the unfiltered installed list and the filtered one are passed. The two MutableState
        // objects are passed as is, so the content can change the remembered first tool and the
        // expansion override.
        NewToolsListContent(
          filteredAvailableTools,
          filter,
          installedTools,
          finalAvailableToolsVisibility,
          shownInstalledTools,
          i18n,
          toolsListViewModel,
          statisticsManager,
          listIsFiltered,
          scope,
          newUninstallingToolState,
          informationalOnboardingFulfilled,
          firstInstalledEntryModelState,
          onToolLaunching,
          onToolLaunched,
          filterDependentAvailableToolsVisibility,
          storageManager,
          anyUnseenFreshTools,
          onToolInstalling
        )
      }
    }
  }
}
