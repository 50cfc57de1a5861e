/*
 * Shows a centered empty-state message that fades in. The message, an optional icon above it and
 * optional extra content below it are stacked in a centered column inside a full-size box, and the
 * column's alpha is animated from 0 to 1 after the first composition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.jetbrains.app.desktop.compose.unit

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun NoContent(
  message: String,
  modifier: Modifier = Modifier,
  messageContainerModifier: Modifier = Modifier,
  secondaryMessage: (@Composable ColumnScope.() -> Unit)? = null,
  icon: (@Composable () -> Unit)? = null,
) {
  // The outer modifier always gets fillMaxSize appended, so the placeholder centers itself in
  // whatever space it is given; messageContainerModifier only shapes the text column.
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // Fades the content in once it is first shown
    var alpha by remember { mutableStateOf(0f) }
    // Follows alpha with an animation, so the jump from 0 to 1 becomes a gradual fade rather than
    // an instant switch.
    val finalAlpha by animateFloatAsState(alpha)

    SpacedColumn(
      4.unit,
      modifier = Modifier.alpha(finalAlpha),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      icon?.invoke()

      Column(
        modifier = messageContainerModifier,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        SecondaryText(
          message,
          style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Medium),
          textAlign = TextAlign.Center
        )

        // Runs with the inner Column as receiver, so it is laid out directly under the message
        // without the outer column's spacing.
        secondaryMessage?.invoke(this)
      }
    }

    // Keyed on Unit, so it runs once when the composable enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
      alpha = 1f
    }
  }
}
