package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.defaultColumnHeaderPadding

/**
 * Default padding for the overloads below whenever LocalGatewayIntegration is true. Vertical
 * padding is 0.75 units against 0.5 horizontal.
 */
val DefaultGatewayColumnHeaderPadding: PaddingValues = PaddingValues(horizontal = getUnit(0.5), vertical = getUnit(0.75))

/**
 * A Gateway-aware replacement for the standard column header
 *
 * @param  [title] The header text
 * @param  [accessibleContent] Text used by accessibility tools to represent this element (such as reading it out loud)
 * @param  [paddingValues] Defaults to [DefaultGatewayColumnHeaderPadding] when Gateway integration is active
 */
@Composable
fun GatewayAwareColumnHeader(
    title: String,
    accessibleContent: String = title,
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle? = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues? = if (LocalGatewayIntegration.current) DefaultGatewayColumnHeaderPadding else defaultColumnHeaderPadding,
    onClick: (() -> Unit)? = {},
    customContent: @Composable (() -> Unit)? = null
) {
    // Only the paddingValues default differs from ColumnHeader, and it is read at composition. An
    // explicit null means no padding, the current text style or no click action.
    ColumnHeader(
        accessibleContent = accessibleContent,
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle ?: LocalTextStyle.current,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues ?: PaddingValues(),
        onClick = onClick ?: {},
        customContent = customContent?.let { custom -> { custom() } },
        titleContent = { Text(title) }
    )
}

/**
 * A Gateway-aware replacement for the standard column header
 *
 * @param  [accessibleContent] Text used by accessibility tools to represent this element (such as reading it out loud)
 * @param  [paddingValues] Defaults to [DefaultGatewayColumnHeaderPadding] when Gateway integration is active
 * @param  [titleContent] The title content
 */
@Composable
fun GatewayAwareColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle? = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues? = if (LocalGatewayIntegration.current) DefaultGatewayColumnHeaderPadding else defaultColumnHeaderPadding,
    onClick: (() -> Unit)? = {},
    customContent: @Composable (() -> Unit)? = null,
    titleContent: @Composable () -> Unit,
) {
    // Overload for composable titles. With no title string, accessibleContent has no fallback and
    // must be given. titleContent comes last so a trailing lambda fills it.
    ColumnHeader(
        accessibleContent = accessibleContent,
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle ?: LocalTextStyle.current,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues ?: PaddingValues(),
        onClick = onClick ?: {},
        customContent = customContent?.let { custom -> { custom() } },
        titleContent = { titleContent() }
    )
}
