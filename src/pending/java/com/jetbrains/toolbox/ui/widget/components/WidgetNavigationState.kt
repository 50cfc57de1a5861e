package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf

/**
 * Holds the ordered list of [NavigableElement]s and the currently focused one.
 *
 * Elements are registered per section; the internal [sectionOrder] is used to flatten
 * [sections] into a top-to-bottom list independent of registration order.
 */
class WidgetNavigationState {

    // Keyed by section. This makes registration idempotent across recompositions —
    // repeatedly calling register(sectionKey, elements) replaces the prior entry
    // rather than appending.
    private val sections = mutableMapOf<Any, List<NavigableElement>>()

    // Ordered list of section keys used to flatten `sections` deterministically. Sections not
    // listed here fall back to insertion order at the end.
    private var sectionOrder: List<Any> = emptyList()

    // Stored as an observable state so that the composable reading [allElements] recomposes
    // whenever the list changes (a plain `var` would not trigger recomposition).
    var allElements: List<NavigableElement> by mutableStateOf(emptyList())
        private set

    var focusedElementKey: Any? by mutableStateOf(null)

    fun setSectionOrder(order: List<Any>) {
        // Passing an equal order again returns early, so no recompute runs.
        if (sectionOrder == order) return
        sectionOrder = order
        recompute()
    }

    /** Register or replace elements contributed by [sectionKey]. Safe to call on every recomposition. */
    fun register(sectionKey: Any, elements: List<NavigableElement>) {
        sections[sectionKey] = elements
        recompute()
    }

    fun unregister(sectionKey: Any) {
        // Removing an unknown key is a no-op.
        if (sections.remove(sectionKey) != null) recompute()
    }

    private fun recompute() {
        // A section key listed twice in sectionOrder is emitted once, and sections already placed
        // by the order are skipped in the second pass.
        val seen = HashSet<Any>()
        val ordered = buildList {
            for (owner in sectionOrder) {
                if (seen.add(owner)) sections[owner]?.let { addAll(it) }
            }
            // Sections missing from sectionOrder follow in map insertion order.
            for ((owner, list) in sections) {
                if (seen.add(owner)) addAll(list)
            }
        }
        // Writes only when the flattened list differs, so identical re-registration leaves
        // allElements unchanged.
        if (allElements != ordered) allElements = ordered
    }
}
