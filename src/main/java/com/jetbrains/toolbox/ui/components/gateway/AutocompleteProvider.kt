package com.jetbrains.toolbox.ui.components.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The suggestions a [Combobox] shows for its text: the rows whose text holds the filter (ignoring
 * case), each group heading above its shown values, and every row while the filter is empty.
 */
internal class AutocompleteProvider(private var items: List<ComboboxItem>, private var filter: String) {
    private val _suggestions = MutableStateFlow(getSuggestions(filter))
    val suggestions: StateFlow<Suggestions> get() = _suggestions

    /** Whether the current suggestions hold a row to pick. */
    val any: Boolean get() = _suggestions.value.any

    fun updateItems(items: List<ComboboxItem>) {
        this.items = items
        _suggestions.value = getSuggestions(filter)
    }

    fun applyFilter(filter: String) {
        this.filter = filter
        _suggestions.value = getSuggestions(filter)
    }

    /** The suggestions for [filter], without applying it. */
    fun getSuggestions(filter: String): Suggestions {
        if (filter.isEmpty()) return Suggestions(items)
        val shown = items.filter { (it is ComboboxItem.Value || it is ComboboxItem.Action) && it.text.contains(filter, ignoreCase = true) }
        val groups = shown.mapNotNullTo(HashSet()) { (it as? ComboboxItem.Value)?.group }
        return Suggestions(items.filter { it in shown || it in groups })
    }

    /** A list of suggestion rows; values and actions can be picked, headings and dividers not. */
    class Suggestions(val list: List<ComboboxItem>) {
        val any: Boolean get() = firstSelectableIndex >= 0
        val firstSelectableIndex: Int get() = list.indexOfFirst { it.isSelectable() }

        fun getNextSelectableIndex(index: Int): Int =
            (index + 1 until list.size).firstOrNull { list[it].isSelectable() } ?: index

        fun getPreviousSelectableIndex(index: Int): Int =
            (index - 1 downTo 0).firstOrNull { list[it].isSelectable() } ?: index

        fun getSelectableItem(index: Int): ComboboxItem? = list.getOrNull(index)?.takeIf { it.isSelectable() }

        private fun ComboboxItem.isSelectable() = this is ComboboxItem.Value || this is ComboboxItem.Action
    }
}
