/*
 * Renders a non-clickable separator row for an autocompletion list, showing a divider line, a
 * secondary description, or both. It has no click, delete or grouping, and its content override
 * replaces the list-item layout, so filter and selection do not affect it.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.SecondaryText
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.LocalMenuStyle

data class AutocompletionDelimiter(
    override val text: String,
    val description: String? = null
) : AutocompletionItem {
    /**
     * A delimiter has no actions and no group, and its content override never calls onItemClick.
     */
    override val onClick: (() -> Unit)?
        get() = null
    override val onDelete: (() -> Unit)?
        get() = null
    override val grouping: AutocompletionDelimiter?
        get() = null

    @Composable
    override fun content(
        filter: String,
        isSelected: Boolean,
        onItemClick: ((() -> Unit)?) -> Unit
    ) {
        // Ignores filter, isSelected and onItemClick and uses displayDivider = true, so the list
        // always shows the divider; text itself is not drawn.
        content()
    }

    @Composable
    fun content(displayDivider: Boolean = true) {
        Row(
            Modifier.padding(horizontal = 0.unit, vertical = 0.75.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            VerticalZebra(1.unit) {
                // The divider is skipped only when a description is present and displayDivider is
                // false; with a null or blank description it is drawn even if displayDivider is
                // false.
                if (description.isNullOrBlank() || displayDivider) {
                    val menuStyle = LocalMenuStyle.current
                    TabRowDefaults.Divider(
                        Modifier.padding(menuStyle.delimiterPaddingValues),
                        color = menuStyle.delimiterColor.current
                    )
                }
                // Indents the description to the item-text start padding for the current layout
                // direction.
                if (!description.isNullOrBlank()) {
                    SecondaryText(
                        description,
                        Modifier.padding(
                            start = AutocompletionItemPaddingValues.calculateStartPadding(
                                LocalLayoutDirection.current
                            )
                        )
                    )
                }
            }
        }
    }
}
