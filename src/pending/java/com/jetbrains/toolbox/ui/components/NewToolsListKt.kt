package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.app.desktop.compose.unit

// NewTool composables that build a tool list entry: a title row with an optional
// "new" label and an optional drag handle, with the icon supplied either as a
// composable or as image data.
@Composable
fun NewTool(
    title: String,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    icon: (@Composable (Dp) -> Unit)? = null,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    // Drag goes in only for draggable items; null leaves no handle.
    val dragIcon = if (isDraggable) ::Drag else null
    LargeItem(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ItemTitle(text = title, description = titleDescription)
                if (isNew) {
                    // One unit of space separates the "new" label from the title text.
                    Spacer(Modifier.width(1.unit))
                    NewLabel()
                }
            }
        },
        modifier = modifier.semantics(mergeDescendants = true) {
            // Descendants merge into one node that is announced as a button with accessibleContent
            // as its text, not the child texts. The test tag is the title, so tools with equal
            // titles share a tag.
            role = Role.Button
            this.text = AnnotatedString(accessibleContent)
        }.testTag(title),
        onClick = onClick,
        icon = icon,
        action = action,
        dragIcon = dragIcon,
        description = description
    )
}

/**
 * Wraps the ImageData in the composable icon slot. That slot is never null here, so a null
 * ImageData is still passed to ToolIcon along with the slot's size.
 */
@Composable
fun NewTool(
    title: String,
    icon: ImageData?,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) = NewTool(title = title,
    icon = { size ->
        ToolIcon(icon, size)
    },
    accessibleContent = accessibleContent,
    modifier = modifier,
    titleDescription = titleDescription,
    isNew = isNew, isDraggable = isDraggable,
    onClick = onClick,
    action = action,
    description = description)
