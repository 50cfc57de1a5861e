/*
 * Builds a tool list entry on top of LargeItem and provides a helper that stacks subcomposed
 * children vertically. The first NewTool fills LargeItem's slots: it builds a title row from
 * ItemTitle and an optional NewLabel, and turns the entry into one accessible button tagged with
 * its title. The ImageData overload wraps ToolIcon in an icon lambda and then delegates to the
 * first overload. Two small helpers read and write an Int held in a MutableState.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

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
    // A function reference to Drag is passed only when isDraggable is true; otherwise dragIcon is
    // null.
    val dragIcon = if (isDraggable) ::Drag else null
    LargeItem(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ItemTitle(text = title, description = titleDescription)
                if (isNew) {
                    // The spacer of 1.unit separates the label from the title and is added only
                    // together with NewLabel.
                    Spacer(Modifier.width(1.unit))
                    NewLabel()
                }
            }
        },
        modifier = modifier.semantics(mergeDescendants = true) {
            // Because mergeDescendants is true, the children's semantics collapse into this one
            // node, so assistive tools see a single button whose text is accessibleContent.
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
 * The icon lambda passed on is never null, even when the image data is null; in that case null is
 * handed to ToolIcon.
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

// Measures the subcomposed content and stacks the placeables vertically; the layout is as wide
// as the widest placeable and as tall as all of them together.
private fun subcomposeMeasure(
    compositionSlotId: Any?,
    content: @Composable () -> Unit,
    scope: SubcomposeMeasureScope,
    constraints : Constraints
): MeasureResult {
    // Every child is measured with the full incoming constraints, not with the height left after
    // the earlier children.
    val placeablesList = scope.subcompose(slotId = compositionSlotId, content = content).map { it.measure(constraints) }
  
    // For example, placeables of 40x10 and 30x20 fold to a layout of 40x30.
    val maxLayoutSize = placeablesList.fold(IntSize.Zero) { acc, placeable ->
        IntSize(max(acc.width, placeable.width), acc.height + placeable.height)
    }
  
    // The offset grows by each child's height in turn, so children 10 and 20 tall are placed at y
    // 0 and y 10.
    var nextPosition : IntOffset = IntOffset.Zero
  
    return scope.layout(maxLayoutSize.width, maxLayoutSize.height) {
        placeablesList.forEach {
            it.placeRelative(nextPosition)
            nextPosition += IntOffset(0, it.height)
        }
    }
  
}
  
private fun readVisualState(visualState: MutableState<Int>) : Int { return visualState.value; }
private fun writeVisualState(visualState: MutableState<Int>, value: Int) { visualState.value = value; }
