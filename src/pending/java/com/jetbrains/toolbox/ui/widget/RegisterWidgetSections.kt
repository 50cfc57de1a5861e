package com.jetbrains.toolbox.ui.widget

import com.jetbrains.toolbox.ui.widget.model.WidgetTabPresentation
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionSpec

import fleet.kernel.change

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Registers a [WidgetSectionEntity] for each [WidgetSectionSpec] and keeps its content-presence flag in sync
 * with the spec's `hasContent` flow for as long as this scope is active.
 */
internal fun CoroutineScope.registerWidgetSections(specs: List<WidgetSectionSpec>) {
  for (spec in specs) {
    launch(CoroutineName("widget-section-registration-${spec.id.id}")) {
      // Registration waits for the first hasContent value, so a flow that never emits leaves the
      // section unregistered.
      val initialHasContent = spec.hasContent.first()
      val entity = change {
        WidgetSectionEntity.register(
          sectionId = spec.id,
          tabPresentation = WidgetTabPresentation(title = spec.title),
          renderer = spec.renderer,
          order = spec.order,
          hasContent = initialHasContent,
        )
      }

      // This collects hasContent again from the start, so the initial value may be written once
      // more; later repeats skip the change.
      spec.hasContent.distinctUntilChanged().collect { hasContent ->
        change { entity.updateHasContent(hasContent) }
      }
    }
  }
}
