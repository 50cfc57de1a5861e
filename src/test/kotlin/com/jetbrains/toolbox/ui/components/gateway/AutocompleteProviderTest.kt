/*
 * Checks that an autocomplete provider built from a group heading, two values, a divider and an
 * action starts with all five rows, and that filtering keeps a matching value under its heading.
 */
package com.jetbrains.toolbox.ui.components.gateway

import kotlin.test.Test
import kotlin.test.assertEquals

class AutocompleteProviderTest {
    private val hosts = ComboboxItem.Group("Hosts")
    private val alpha = ComboboxItem.Value("alpha.example", hosts)
    private val beta = ComboboxItem.Value("beta.example", hosts)
    private val add = ComboboxItem.Action("Add host") {}

    @Test
    fun `the filter keeps matching rows under their group heading and skips headings when moving`() {
        val provider = AutocompleteProvider(listOf(hosts, alpha, beta, Divider, add), "")
        assertEquals(5, provider.suggestions.value.list.size)

        // The upper-case filter is expected to match the lower-case value, so matching ignores
        // case.
        provider.applyFilter("ALPHA")
        val suggestions = provider.suggestions.value
        assertEquals(listOf(hosts, alpha), suggestions.list)
        assertEquals(1, suggestions.firstSelectableIndex)
        // Row 1 is the only selectable row, so moving back from it stays at 1 rather than landing
        // on the heading at 0.
        assertEquals(1, suggestions.getPreviousSelectableIndex(1))
        assertEquals(null, suggestions.getSelectableItem(0))

        provider.applyFilter("nothing")
        assertEquals(false, provider.any)
    }
}
