/*
 * Wraps CollapsibleColumn as a section whose body sits in a padded column aligned to the top
 * start. The first overload keeps its own expanded flag, toggles it on each header click and
 * reports only the change to expanded through onExpand. It then delegates to the second overload.
 * The second overload holds no state: the caller owns expanded and must flip it in onHeaderClick,
 * or header clicks change nothing.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Spacing is vertical only; start and end are zero, so the body lines up with the section edges.
 */
private val DefaultCollapsibleSectionPaddings = PaddingValues(
    start = 0.dp,
    top = 1.unit,
    end = 0.dp,
    bottom = 2.unit
)

@Composable
fun CollapsibleSection(
    titleContent: @Composable RowScope.() -> Unit,
    accessibleContent: String,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    accordionSwitchModifier: Modifier = Modifier,
    onExpand: (FusEnums.UIGenerator) -> Unit = {},
    content: @Composable CollapsibleColumnScope.() -> Unit
) {

    // The expanded argument seeds this only on first composition, so later changes to that
    // argument are ignored. The value is kept across saved-state recreation.
    var expandedState by rememberSaveable { mutableStateOf(expanded) }

    // No modifier is passed here, so the delegate uses its default Modifier.
    CollapsibleSection(
        titleContent = titleContent,
        accessibleContent = accessibleContent,
        expanded = expandedState,
        contentPadding = contentPadding,
        onHeaderClick = {
            expandedState = !expandedState
            if (expandedState){
                // Fires only when the toggle lands on expanded, always tagged MOUSE; collapsing
                // reports nothing.
                onExpand(FusEnums.UIGenerator.MOUSE)
            }
        },
        accordionSwitchModifier = accordionSwitchModifier,
        content = content
    )
}

@Composable
fun CollapsibleSection(
    titleContent: @Composable RowScope.() -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    onHeaderClick: () -> Unit,
    accordionSwitchModifier: Modifier = Modifier,
    content: @Composable CollapsibleColumnScope.() -> Unit
) {
    CollapsibleColumn(
        titleContent = titleContent,
        accessibleContent = accessibleContent,
        modifier = modifier,
        expanded = expanded,
        onHeaderClick = onHeaderClick,
        titleContentColor = LocalContentColor.current,
        accordionSwitchModifier = accordionSwitchModifier
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
