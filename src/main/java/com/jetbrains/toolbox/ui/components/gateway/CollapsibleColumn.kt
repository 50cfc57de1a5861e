package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.ui.localGatewayIntegration
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.defaultColumnHeaderPadding

/**
 * Only the header padding default depends on the gateway integration flag, read during
 * composition, so passing padding explicitly overrides it. The accessible text falls back to the
 * visible title.
 */
@Composable
fun GatewayAwareCollapsibleColumn(
  title: String,
  accessibleContent: String = title,
  onHeaderClick: () -> Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = if (localGatewayIntegration.current) DefaultGatewayColumnHeaderPadding else defaultColumnHeaderPadding,
  titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
  // Arguments are passed by name: enabled and expanded share a type, as do both modifiers.
  return CollapsibleColumn(
    titleContent = { Text(title) },
    accessibleContent = accessibleContent,
    modifier = modifier,
    enabled = enabled,
    expanded = expanded,
    onHeaderClick = onHeaderClick,
    headerPadding = headerPaddingValues,
    titleContentColor = titleContentColor,
    titleContentStyle = titleContentStyle,
    accordionSwitchModifier = accordionSwitchModifier,
    customContent = customContent?.let { custom -> { custom() } },
    collapsedContent = collapsedContent?.let { collapsed -> { Column { collapsed() } } },
    expandedContent = expandedContent
  )
}

/**
 * accessibleContent is required here because a composable title offers no text to fall back on.
 */
@Composable
fun GatewayAwareCollapsibleColumn(
  titleContent: @Composable () -> Unit,
  accessibleContent: String,
  onHeaderClick: () -> Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = if (localGatewayIntegration.current) DefaultGatewayColumnHeaderPadding else defaultColumnHeaderPadding,
  titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  onAnimationStart: ((Boolean) -> Unit)? = null,
  onAnimationEnd: ((Boolean) -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
  // Passed by name too: both animation callbacks share a type.
  return CollapsibleColumn(
    titleContent = { titleContent() },
    accessibleContent = accessibleContent,
    modifier = modifier,
    enabled = enabled,
    expanded = expanded,
    onHeaderClick = onHeaderClick,
    headerPadding = headerPaddingValues,
    titleContentColor = titleContentColor,
    titleContentStyle = titleContentStyle,
    accordionSwitchModifier = accordionSwitchModifier,
    customContent = customContent?.let { custom -> { custom() } },
    onAnimationStart = onAnimationStart,
    onAnimationEnd = onAnimationEnd,
    collapsedContent = collapsedContent?.let { collapsed -> { Column { collapsed() } } },
    expandedContent = expandedContent
  )
}
