package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Horizontal insets only; SmallItem uses this by default.
 */
private val DefaultItemContentPadding = PaddingValues(start = onByEightDp(), end = onByEightDp())
/**
 * Adds top and bottom insets to the same horizontal ones, so middle items sit taller than small
 * ones.
 */
private val DefaultMiddleItemContentPadding =
  PaddingValues(top = onByEightDp(1), bottom = onByEightDp(0.5f), start = onByEightDp(), end = onByEightDp())

/**
 * Size defaults to SM but can be overridden, unlike SmallItem, and the title and icon get the same
 * top offset.
 */
@Composable
fun MiddleItem(
  title: @Composable RowScope.() -> Unit,
  size: ItemSize? = ItemSize.SM,
  modifier: Modifier? = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues? = DefaultMiddleItemContentPadding,
  animateContentSize: Boolean = false,
  interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {

  ClickableItem(
    size = size,
    title = {
      Row(modifier = Modifier.padding(top = onByEightDp(1))) {
        title()
        VerticalSpace(onByEightDp(0.5f))
      }
    },
    icon = if (icon != null) {
      {
        // Matches the title row's top padding so the icon stays level with the title; a null icon
        // is passed on as null rather than as an empty wrapper.
        Box(modifier = Modifier.padding(top = onByEightDp(1))) {
          icon(it)
        }
      }
    } else null,
    description = description,
    preAction = preAction,
    action = action,
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize,
    interactionSource = interactionSource
  )

}

@Composable
fun SmallItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier? = Modifier,
  contentPadding: PaddingValues? = DefaultItemContentPadding,
  animateContentSize: Boolean = false,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  onClick: (() -> Unit)? = null
) {
  // Size is fixed at S, and no interactionSource is passed, so ClickableItem's own default
  // applies.
  ClickableItem(
    size = ItemSize.S,
    title = {
      Row(modifier = Modifier.padding(top = onByEightDp(1))) {
        title()
        VerticalSpace(onByEightDp(0.5f))
      }
    },
    icon = icon,
    description = description,
    preAction = preAction,
    action = action,
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize
  )
}
