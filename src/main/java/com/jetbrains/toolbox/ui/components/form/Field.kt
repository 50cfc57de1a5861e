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
 * One row of a settings form: a header row (label or title, the field's own controls, then the trailing actions),
 * the content under it, the descriptive and error texts, and a section at the bottom.
 *
 * Forms name the same slots differently: the padding comes as [paddings], [padding], [paddingValues],
 * [containerPaddingValues], [contentPadding] or [fieldPadding] (the first one given wins, [paddings] last, and a
 * null [paddings] means none); the controls beside the label as [field], [fieldItems], [action] or [control]; the
 * content as [content], [input], [innerContent] or [nameContent]; the texts under it as [description], [caption],
 * [supportingLabel], [supportingText] or [assistiveContent]; the bottom section as [actionSection], [bottomContent]
 * or [footer]. Slots left null take no room.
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
        val header = listOfNotNull(label, title, trailingAction).isNotEmpty() ||
            listOfNotNull(field, fieldItems, action, control, actionIcons).isNotEmpty()
        if (header) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                label?.invoke()
                title?.invoke()
                field?.invoke(this)
                fieldItems?.invoke(this)
                action?.invoke(this)
                control?.invoke(this)
                trailingAction?.invoke()
                actionIcons?.invoke(this)
            }
        }
        input?.invoke()
        innerContent?.invoke()
        nameContent?.invoke()
        content?.invoke(this)
        description?.invoke()
        caption?.invoke()
        supportingLabel?.invoke()
        supportingText?.invoke()
        assistiveContent?.invoke()
        errorLabel?.invoke()
        actionSection?.invoke(this)
        bottomContent?.invoke(this)
        footer?.invoke(this)
    }
}
