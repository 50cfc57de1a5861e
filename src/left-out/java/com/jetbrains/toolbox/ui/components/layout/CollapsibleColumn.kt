package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Top level composable that is either collapsed or expanded, with a plain text title.
 *
 * Delegates to the crystal layout implementation.
 */
@Composable
fun CollapsibleColumn(
  title: String,
  accessibleContent: String = title,
  onHeaderClick: () -> kotlin.Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = defaultGatewayColumnHeaderPadding,
  titleContentColor: Color = CrystalPalette.General.secondaryText.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.body1,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit,
): Unit = org.jetbrains.crystal.layout.CollapsibleColumn(
  title = title,
  accessibleContent = accessibleContent,
  onHeaderClick = onHeaderClick,
  modifier = modifier,
  headerPadding = headerPaddingValues,
  titleContentColor = titleContentColor,
  titleContentStyle = titleContentStyle,
  enabled = enabled,
  expanded = expanded,
  accordionSwitchModifier = accordionSwitchModifier,
  customContent = customContent,
  collapsedContent = collapsedContent,
  expandedContent = expandedContent
)

/**
 * Variant with a composable title and animation callbacks; delegates to the crystal layout implementation.
 */
@Composable
fun CollapsibleColumn(
  titleContent: @Composable () -> Unit,
  accessibleContent: String,
  onHeaderClick: () -> kotlin.Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = defaultGatewayColumnHeaderPadding,
  titleContentColor: Color = CrystalPalette.General.secondaryText.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.body1,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  onAnimationStart: ((Boolean) -> Unit)? = null,
  onAnimationEnd: ((Boolean) -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit,
): Unit = org.jetbrains.crystal.layout.CollapsibleColumn(
  titleContent = titleContent,
  accessibleContent = accessibleContent,
  onHeaderClick = onHeaderClick,
  modifier = modifier,
  headerPadding = headerPaddingValues,
  titleContentColor = titleContentColor,
  titleContentStyle = titleContentStyle,
  enabled = enabled,
  expanded = expanded,
  accordionSwitchModifier = accordionSwitchModifier,
  customContent = customContent,
  onAnimationStart = onAnimationStart,
  onAnimationEnd = onAnimationEnd,
  collapsedContent = collapsedContent,
  expandedContent = expandedContent,
)
