/*
 * Supplies a lazy list item body that draws the item's content with the stored modifier.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.list.ListItem
import androidx.compose.ui.Modifier

private class ProjectsListItemContent3(
val item: ListItem,
val itemModifier : Modifier) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        item.content(itemModifier)
    }
}
