/*
 * Builder for a section with a header and a flat list of items. A header call replaces any earlier
 * header, while items calls append, so entries accumulate in call order.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class WidgetSectionItemScope {
    private var headerScope: WidgetSectionHeaderScope? = null
    private val itemList = mutableListOf<WidgetSectionItemData>()

    internal fun getHeaderScope(): WidgetSectionHeaderScope? = headerScope

    internal fun getItems(): List<WidgetSectionItemData> = itemList

    fun header(
        key: Any,
        onClick: () -> Unit,
        content: WidgetSectionHeaderScope.() -> Unit
    ) {
        headerScope = WidgetSectionHeaderScope().apply {
            this.key = key
            this.onClick = onClick
            content()
        }
    }

    fun <T> items(
        items: List<T>,
        key: (T) -> Any,
        itemContent: @Composable (T, Modifier) -> Unit
    ) {
        // Each element becomes one entry keyed by key(item), and the lambda captures the item so
        // it renders later with the Modifier given at draw time. Two calls with lists of 2 and 3
        // give 5 entries.
        items.forEach { item ->
            itemList += WidgetSectionItemData(
                key = key(item),
                content = { modifier -> itemContent(item, modifier) }
            )
        }
    }
}
