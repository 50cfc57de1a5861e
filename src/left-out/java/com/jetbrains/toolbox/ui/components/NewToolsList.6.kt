/*
 * Builds a header row that shows the caller's content first, then fades in a numeric count and,
 * after that, a bulb icon with a translated tooltip. The bulb needs both displayIndicators and
 * new, so passing new alone shows nothing extra.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import com.jetbrains.app.desktop.compose.unit

// Header row of a tools column: the caption, an optional count indicator and a hint for newly launched tools.
@Composable
private fun ColumnHeader(
  count: Int,
  displayIndicators: Boolean,
  modifier: Modifier = Modifier,
  new: Boolean = false,
  content: @Composable () -> Unit,
) {
  // Translator is read once at composable scope and used below for the tooltip text.
  val i18n = localI18n.current

  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

    content()

    // The count appears only while displayIndicators is true; for example, count 3 renders "3"
    // after a 0.75-unit gap.
    FastFadeInOut(displayIndicators) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(0.75.unit))
        Text(count.toString())
      }
    }

    // Both flags must hold, so displayIndicators true with new false hides only the bulb.
    FastFadeInOut(displayIndicators && new) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(1.unit))
        TooltipArea(text = i18n.tr("New tools launched")) {
          // Icon size is fixed in dp, while the spacers use the unit scale.
          Icon(resource = "intellij/bulb.svg", contentDescription = null, modifier = Modifier.size(16.dp))
        }
      }
    }
  }
}
