/*
 * Wraps the Crystal library's column header in two overloads that pass every setting straight
 * through. One takes a string title, shows it with Text and uses it as the default accessible
 * text. The other takes a composable title.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.ColumnHeader as CrystalColumnHeader
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Both overloads use this padding by default, so changing it changes the spacing of every header
 * that does not pass its own.
 */
val DefaultGatewayColumnHeaderPadding = PaddingValues(
  horizontal = 1.unit,
  vertical = 0.75.unit
)

/**
 * If no accessibleContent is given, it falls back to title, so the visible text is also what gets
 * announced.
 */
@Composable
fun ColumnHeader(
  title: String,
  accessibleContent: String = title,
  modifier: Modifier = Modifier,
  titleColor: Color = CrystalPalette.General.secondaryText.current,
  titleStyle: TextStyle = MaterialTheme.typography.body1,
  clickable: Boolean = false,
  expanded: Boolean = true,
  paddingValues: PaddingValues = DefaultGatewayColumnHeaderPadding,
  onClick: () -> Unit = {},
  customContent: (@Composable () -> Unit)? = null
) {
  // A null customContent stays null through the ?.let, and only a non-null one is wrapped in a new
  // lambda.
  CrystalColumnHeader(
    accessibleContent = accessibleContent,
    modifier = modifier,
    titleColor = titleColor,
    titleStyle = titleStyle,
    clickable = clickable,
    expanded = expanded,
    paddingValues = paddingValues,
    onClick = onClick,
    customContent = customContent?.let { custom -> { custom() } },
    titleContent = { Text(title) }
  )
}

/**
 * accessibleContent has no default here because there is no string title to fall back on.
 */
@Composable
fun ColumnHeader(
  accessibleContent: String,
  modifier: Modifier = Modifier,
  titleColor: Color = CrystalPalette.General.secondaryText.current,
  titleStyle: TextStyle = MaterialTheme.typography.body1,
  clickable: Boolean = false,
  expanded: Boolean = true,
  paddingValues: PaddingValues = DefaultGatewayColumnHeaderPadding,
  onClick: () -> Unit = {},
  customContent: (@Composable () -> Unit)? = null,
  titleContent: @Composable () -> Unit
) {
  // titleContent is always wrapped and passed on, while customContent is handled the same way as
  // in the string overload.
  CrystalColumnHeader(
    accessibleContent = accessibleContent,
    modifier = modifier,
    titleColor = titleColor,
    titleStyle = titleStyle,
    clickable = clickable,
    expanded = expanded,
    paddingValues = paddingValues,
    onClick = onClick,
    customContent = customContent?.let { custom -> { custom() } },
    titleContent = { titleContent() }
  )
}
