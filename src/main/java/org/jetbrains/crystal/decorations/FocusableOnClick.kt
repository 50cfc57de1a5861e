/*
 * A Compose modifier that makes a node focusable and moves focus to it on tap.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.focusableOnClick(): Modifier = composed {
  val focusRequester = remember { FocusRequester() }
  // focusRequester comes before focusTarget, so the requester attaches to this target.
  this
    .focusRequester(focusRequester)
    .focusTarget()
    .pointerInput(
      Unit,
      remember(focusRequester) {
        {
          // With pointerInput keyed on Unit, the gesture detector is not restarted on
          // recomposition.
          detectTapGestures(
            onTap = {
              focusRequester.requestFocus()
            }
          )
        }
      }
    )
}
