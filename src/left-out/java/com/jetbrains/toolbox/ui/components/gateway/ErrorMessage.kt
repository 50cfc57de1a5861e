/*
 * Shows error content inside a padded small island, plus an overload that animates it in and out.
 * The animated overload wraps the plain one in a fade with vertical expand and shrink transitions,
 * and puts the caller's modifier on an outer box.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.AlignableByBaseline
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Default insets shared by both overloads: 1.5 units horizontally and 1.75 units vertically.
 */
private val DefaultErrorMessagePaddings =
  PaddingValues(horizontal = 1.5.unit,
                vertical = 1.75.unit)

@Composable
fun ErrorMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultErrorMessagePaddings,
  content: @Composable () -> Unit,
) =
  SmallIsland(
    modifier = modifier,
    paddingValues = paddingValues
  ) {
    HorizontalZebra(1.unit) {
      // An empty baseline-aligned slot comes before the content in the row.
      AlignableByBaseline {}
      AlignableByBaseline {
        content()
      }
    }
  }

@Composable
fun ErrorMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultErrorMessagePaddings,
  content: @Composable () -> Unit,
) {
  // The message expands vertically when shown and shrinks when hidden, so the layout around it
  // moves with it.
  FadeInOut(
    visible = visible,
    enter = defaultVerticalExpandTransition,
    exit = defaultVerticalShrinkTransition
  ) {
    Box(
      modifier = modifier,
      contentAlignment = Alignment.TopStart,
    ) {
      // The inner island gets a plain Modifier because the caller's modifier is already on the
      // box; passing it here too would apply it twice.
      ErrorMessage(
        modifier = Modifier,
        paddingValues = paddingValues,
        content = content,
      )
    }
  }
}
