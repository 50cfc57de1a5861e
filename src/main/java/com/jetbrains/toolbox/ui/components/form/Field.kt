package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit

/**
 * One field of a settings form, top to bottom: the [title] on a line of its own; the [actionIcons] row; one row with
 * the label, the field's own controls, the value and the trailing controls ([label], [field], the value, [action],
 * [control], [trailingAction]); the [fieldItems] row; then the texts under it and the bottom section. The value is
 * [input], [innerContent], [nameContent], [content] and [footer] (the trailing lambda of a call), stacked in a column
 * that takes the row's free width, so a label stands before its value and the trailing controls after it.
 *
 * Forms name the same slots differently: the padding comes as [paddings], [padding], [paddingValues],
 * [containerPaddingValues], [contentPadding] or [fieldPadding] (the first one given wins, [paddings] last, and a
 * null [paddings] means none); the texts under the row as [description], [caption], [supportingLabel],
 * [supportingText], [assistiveContent] and [errorLabel]; the bottom section as [actionSection] or [bottomContent].
 * Slots left null take no room.
 */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    paddings: PaddingValues? = defaultFieldPaddings,
    spacing: Dp = 0.5.unit,
    label: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    actionSection: (@Composable ColumnScope.() -> Unit)? = null,
    caption: (@Composable () -> Unit)? = null,
    errorLabel: (@Composable () -> Unit)? = null,
    description: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    padding: PaddingValues? = null,
    paddingValues: PaddingValues? = null,
    containerPaddingValues: PaddingValues? = null,
    contentPadding: PaddingValues? = null,
    fieldPadding: PaddingValues? = null,
    title: (@Composable () -> Unit)? = null,
    field: (@Composable RowScope.() -> Unit)? = null,
    fieldItems: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    control: (@Composable RowScope.() -> Unit)? = null,
    actionIcons: (@Composable RowScope.() -> Unit)? = null,
    input: (@Composable () -> Unit)? = null,
    innerContent: (@Composable () -> Unit)? = null,
    nameContent: (@Composable () -> Unit)? = null,
    supportingLabel: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    assistiveContent: (@Composable () -> Unit)? = null,
    bottomContent: (@Composable ColumnScope.() -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val insets = padding ?: paddingValues ?: containerPaddingValues ?: contentPadding ?: fieldPadding ?: paddings ?: PaddingValues(0.dp)
    Column(modifier.padding(insets), verticalArrangement = Arrangement.spacedBy(spacing)) {
        title?.invoke()
        actionIcons?.let { Row(verticalAlignment = Alignment.CenterVertically) { it(this) } }
        val values = listOfNotNull(input, innerContent, nameContent)
        val hasValue = values.isNotEmpty() || content != null || footer != null
        if (hasValue || listOfNotNull(label, trailingAction).isNotEmpty() || listOfNotNull(field, action, control).isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                label?.invoke()
                field?.invoke(this)
                if (hasValue) {
                    Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(spacing)) {
                        values.forEach { it() }
                        content?.invoke(this)
                        footer?.invoke(this)
                    }
                }
                action?.invoke(this)
                control?.invoke(this)
                trailingAction?.invoke()
            }
        }
        fieldItems?.let { Row(verticalAlignment = Alignment.CenterVertically) { it(this) } }
        description?.invoke()
        caption?.invoke()
        supportingLabel?.invoke()
        supportingText?.invoke()
        assistiveContent?.invoke()
        errorLabel?.invoke()
        actionSection?.invoke(this)
        bottomContent?.invoke(this)
    }
}
