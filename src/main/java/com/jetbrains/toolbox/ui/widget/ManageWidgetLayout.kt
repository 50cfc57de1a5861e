/*
 * Promotes each registered widget section into the visible ordering once it is auto-promotable,
 * enabled and has content. Each section gets its own coroutine, which first ensures the widget and
 * section state exist. It then suspends until the promotion condition holds. Finally, one
 * transaction shifts later sections, places and shows this one, and freezes auto-promotion.
 */
package com.jetbrains.toolbox.ui.widget

import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.state.WidgetSectionStateEntity
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity

import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun CoroutineScope.manageWidgetLayout() {
  launch(CoroutineName("widget-layout-management")) {
    val query = each(WidgetSectionEntity)
    query.launchOnEach { registered ->
      val sectionId = registered.sectionId
      val order = registered.order
      change {
        // The section may be unregistered before this transaction runs; a missing section ends
        // this step silently.
        WidgetSectionEntity.forId(sectionId) ?: return@change
        WidgetStateEntity.ensure(this)
        if (WidgetSectionStateEntity.find(sectionId) == null) {
          WidgetSectionStateEntity.create(sectionId)
        }
      }

      // Wait until the section may be promoted and has content to show
      query {
        val state = WidgetSectionStateEntity.find(sectionId) ?: return@query false
        val entity = WidgetSectionEntity.forId(sectionId) ?: return@query false
        state.autoPromote && state.effectiveEnabled && entity.hasContent
      }.asValuesFlow().first { it }

      change {
        WidgetSectionEntity.forId(sectionId) ?: return@change
        val state = WidgetSectionStateEntity.find(sectionId) ?: return@change
        // The condition is checked again because state can change between the query firing and
        // this transaction.
        if (!state.autoPromote || !state.effectiveEnabled) return@change
        val widgetState = WidgetStateEntity.ensure(this)
        val visible = WidgetSectionStateEntity.orderedVisible()
        val (insertAt, position) = insertionPoint(order, visible)
        // From insertAt onward each visible section moves one slot later; positions 0,1,2 with
        // insertAt 1 become 0,2,3, freeing 1.
        visible.drop(insertAt).forEach { it.reorder(it.visiblePosition + 1) }
        state.reorder(position)
        state.show()
        state.freezeAutoPromote()
        // An existing selection is never replaced.
        if (widgetState.selectedSectionId == null) {
          WidgetSectionStateEntity.orderedVisibleRegistered().firstOrNull()?.let {
            widgetState.selectSection(this, it.sectionId)
          }
        }
      }
    }
  }
}

private data class InsertionPoint(val index: Int, val visiblePosition: Int)

private fun insertionPoint(
  order: WidgetSectionOrder,
  visible: List<WidgetSectionStateEntity>,
): InsertionPoint = when (order) {
  WidgetSectionOrder.First -> InsertionPoint(0, 0)
  /**
   * On an empty list the position is -1+1 = 0; After with an absent target falls back to Last,
   * Before to First.
   */
  WidgetSectionOrder.Last -> InsertionPoint(visible.size, (visible.lastOrNull()?.visiblePosition ?: -1) + 1)
  is WidgetSectionOrder.After -> {
    val i = visible.indexOfFirst { it.sectionId == order.id }
    if (i >= 0) InsertionPoint(i + 1, visible[i].visiblePosition + 1)
    else InsertionPoint(visible.size, (visible.lastOrNull()?.visiblePosition ?: -1) + 1)
  }
  is WidgetSectionOrder.Before -> {
    val i = visible.indexOfFirst { it.sectionId == order.id }
    if (i >= 0) InsertionPoint(i, visible[i].visiblePosition)
    else InsertionPoint(0, 0)
  }
}
