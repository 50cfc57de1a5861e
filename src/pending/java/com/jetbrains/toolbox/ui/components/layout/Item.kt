package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.window.APP_HORIZONTAL_PADDING
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// Default paddings and sizes used by items.
private val PREVENT_DOUBLE_CLICK_TIMEOUT: Duration = 500.toDuration(DurationUnit.MILLISECONDS)
val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemContentPadding = PaddingValues(
  horizontal = DefaultItemHorizontalPadding,
  vertical = DefaultItemVerticalPadding,
)
/**
 * Middle items keep a larger bottom padding, 1.25 units instead of 1.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(
  start = DefaultItemHorizontalPadding,
  top = DefaultItemVerticalPadding,
  end = DefaultItemHorizontalPadding,
  bottom = 1.25.unit
)
val DefaultGatewayItemContentPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 0.5.unit,
  bottom = DefaultItemVerticalPadding
)
val AvailableToolItemPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 1.unit,
  bottom = DefaultItemVerticalPadding
)
val DefaultGatewayMiddleItemContentPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 0.5.unit,
  bottom = 1.25.unit
)
private val ItemTitleIconSize = 1.5.unit


// Forces its first child into a fixed square of the given size.
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
  // Keyed on size so the policy is rebuilt only when the size changes.
  val measurePolicy = remember(size) {
    object : MeasurePolicy {

      override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Rounding is done here rather than inside remember, so the pixel size follows the current
        // density.
        val sizePx = size.roundToPx()
        val resizedConstraints = Constraints.fixed(sizePx, sizePx)
        // Parent constraints are ignored and only the first child is measured, so any further
        // children are never measured or placed. Empty content makes first() throw
        // NoSuchElementException.
        val placeable = measurables.first().measure(resizedConstraints)
        return layout(resizedConstraints.maxWidth, resizedConstraints.maxHeight) {
          placeable.place(0, 0)
        }
      }
    }
  }
  Layout(
    content = content,
    measurePolicy = measurePolicy
  )
}
