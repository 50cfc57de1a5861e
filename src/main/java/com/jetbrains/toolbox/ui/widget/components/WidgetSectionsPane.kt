package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.rhizome.ui.changeDatabaseAwait
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.SpacedColumn

private val WidgetSectionsPaneGap = 0.75.unit

/**
 * Vertical list of widget sections, or onboarding until it is dismissed.
 * Persists the vertical scroll position: restored on load and saved while scrolling.
 * Reports its order to [LocalWidgetNavigation].
 */
@Composable
fun WidgetSectionsPane(widgetState: WidgetStateEntity, modifier: Modifier = Modifier) {
  WidgetNavigationHost(modifier) {
    SpacedColumn(spacing = WidgetSectionsPaneGap) {
      val density = LocalDensity.current
      val listScrollState = rememberScrollState(initial = 0)
      val listState = rememberWidgetSectionsListState(listScrollState)
      val coroutineScope = rememberCoroutineScope()

      // Section currently reported active by the list.
      var activeSectionId by remember { mutableStateOf<SectionId?>(null) }

      // Section added from the toolbar, until the list has brought it into view.
      var justAddedSectionId by remember { mutableStateOf<SectionId?>(null) }
      // Section requested from the toolbar; shown as selected until the list reports it active.
      var pendingSectionId by remember { mutableStateOf<SectionId?>(null) }

      // Keep the scroll position in dp across a density change instead of staying on stale pixels.
      var prevDensity by remember { mutableStateOf(density) }
      LaunchedEffect(density) {
        val previous = prevDensity
        if (previous != density) {
          // For example, 100 px at density 2 is 50 dp, which becomes 75 px at density 1.5.
          val scrollDp = with(previous) { listScrollState.value.toDp() }
          listScrollState.scrollTo(with(density) { scrollDp.roundToPx() })
        }
        // On the first run previous equals density, so nothing scrolls.
        prevDensity = density
      }

      // Visible sections in display order; hidden ones sorted for the toolbar.
      val orderedIds = widgetState.orderedVisibleRegistered().map { it.sectionId }
      // Sorted by text for a stable toolbar order.
      val hiddenIds = widgetState.hiddenRegistered().map { it.sectionId }.sortedBy { it.toString() }

      // Report the section order to the nav state.
      val navigation = LocalWidgetNavigation.current
      // Runs after each committed composition, so navigation only gets an order that was actually
      // shown.
      SideEffect {
        navigation?.setSectionOrder(orderedIds)
      }

      val orderedSet = orderedIds.toMutableSet()

      val showSectionAwait = changeDatabaseAwait { id: SectionId ->
        widgetState.showSection(this, id)
      }

      val saveScrollAwait = changeDatabaseAwait { dp: Dp ->
        widgetState.saveScrollPosition(this, dp)
      }

      // The collector below lives as long as the widget id, so it reads density through this
      // instead of restarting on every density change.
      val currentDensity by rememberUpdatedState(density)

      // Persisted scroll position, compared in pixels against the live scroll.
      val savedScrollPx = with(density) { widgetState.scrollPositionDp.roundToPx() }

      // Restore the saved position once we know the widget (i.e. the widgetState is loaded).
      LaunchedEffect(widgetState.eid) {
        // Zero needs no scroll, since the state already starts at 0.
        if (savedScrollPx > 0)
          listScrollState.scrollTo(savedScrollPx)
      }

      // Persist scroll changes, converted to dp with the latest density.
      LaunchedEffect(widgetState.eid) {
        snapshotFlow { listScrollState.value }
          .collect { px ->
            saveScrollAwait(with(currentDensity) { px.toDp() })
          }
      }

      // Each toolbar button scrolls to its section and keeps it selected meanwhile.
      val target = pendingSectionId ?: activeSectionId
      val onSectionRequest: (SectionId) -> Unit = { section ->
        pendingSectionId = section
        coroutineScope.launch {
          listState.animateScrollToSection(section)
          // Cleared only if no newer request replaced it while this scroll ran, so a later button
          // keeps its own selection.
          if (pendingSectionId == section) pendingSectionId = null
        }
      }

      // Adding a section shows it in the database, then marks it so the list brings it into view.
      val onSectionShown: (SectionId) -> Unit = { section ->
        coroutineScope.launch {
          showSectionAwait(section)
          // Set only after the database change has completed, so the list can find the section.
          justAddedSectionId = section
        }
      }

      WidgetSectionsToolbar(
        orderedSections = orderedIds,
        hiddenSections = hiddenIds,
        activeSectionId = target,
        onTabClick = onSectionRequest,
        onShowHiddenSection = onSectionShown
      ) {}

      if (widgetState.onboardingDismissed) {
        val widgetSectionsListModifier = Modifier
          .weight(1f)
        WidgetSectionsList(
          modifier = widgetSectionsListModifier,
          scrollState = listScrollState,
          state = listState,
          onActiveSectionChanged = { id ->
            activeSectionId = id
            // Once the requested section is active, stop keeping it selected.
            if (id == pendingSectionId) pendingSectionId = null
          }) { state ->
          orderedIds.forEach { id ->
            key(id) {
              // Keying by id keeps each section's state attached to it when the order changes.
              state.renderSection(id)
            }
          }

          // Once the just-added section is in the list, scroll to it and clear the mark.
          LaunchedEffect(justAddedSectionId, orderedSet) {
            // The database change can land before the list recomposes, so this waits until the id
            // is among the visible sections; orderedSet is compared by content, so the effect
            // restarts only when membership changes.
            val added = justAddedSectionId
            if (added != null && added in orderedSet) {
              state.animateScrollToSection(added)
              justAddedSectionId = null
            }
          }
        }
      } else {
        val widgetOnboardingModifier =
          Modifier
            .fillMaxSize()
        WidgetOnboarding(widgetOnboardingModifier)
      }
    }
  }
}
